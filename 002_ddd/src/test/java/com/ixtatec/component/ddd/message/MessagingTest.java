/*
 * An integration test that starts a Spring context over the model, message, reactor and dci
 * packages, registers sample consumers, and turns Shop into a model so that its injected
 * OrderService sends messages. Each test calls a Send method and checks what the consumers did:
 * results from handler beans and OnEvent methods, commands run on the receiver model, FUTURE
 * events on or off the caller's thread, reactor closures, transaction results and role-assigned
 * models. All tests share one context, which is closed after the class.
 */
package com.ixtatec.component.ddd.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtatec.component.ddd.annotation.Consumer;
import com.ixtatec.component.ddd.annotation.Introduce;
import com.ixtatec.component.ddd.annotation.MessageType;
import com.ixtatec.component.ddd.annotation.Model;
import com.ixtatec.component.ddd.annotation.OnCommand;
import com.ixtatec.component.ddd.annotation.OnEvent;
import com.ixtatec.component.ddd.annotation.Owner;
import com.ixtatec.component.ddd.annotation.Receiver;
import com.ixtatec.component.ddd.annotation.Send;
import com.ixtatec.component.ddd.dci.MessageTransactionContext;
import com.ixtatec.component.ddd.message.disruptor.DisruptorEvent;
import com.ixtatec.component.ddd.message.disruptor.DisruptorSwitcher;
import com.ixtatec.component.ddd.model.ModelEnhancer;
import com.ixtatec.component.ddd.reactor.EventReactor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

public class MessagingTest {

	@Model
	public static class Order {
		/**
		 * Volatile because the command may run on a disruptor thread while the test thread reads
		 * the field.
		 */
		volatile String commandTopic;

		@OnCommand("ship")
		public String ship(String carrier) {
			commandTopic = DisruptorSwitcher.getCommandTopic();
			return "shipped by " + carrier;
		}
	}

	@Model
	public static class Safe {
		volatile String openedWith;

		@OnCommand("safe.open")
		public void open(String code) {
			openedWith = code;
		}
	}

	@Introduce("message")
	public static class OrderService {
		@Send("orders")
		public DomainMessage place(String item) {
			return new DomainMessage(item);
		}

		@Send("orders")
		public void forget(String item) {
		}

		@Send("broken")
		public DomainMessage breakDown() {
			return new DomainMessage("anything");
		}

		/**
		 * ship marks its model argument with Receiver; shipNowhere has no Receiver, and the test
		 * expects that send to be rejected.
		 */
		@Send(value = "ship", type = MessageType.COMMAND)
		public DomainMessage ship(@Receiver Order order, @Owner String owner) {
			return new DomainMessage("Mail");
		}

		@Send(value = "ship", type = MessageType.COMMAND)
		public DomainMessage shipNowhere(Order order) {
			return new DomainMessage("Mail");
		}

		@Send(value = "safe.open", type = MessageType.COMMAND)
		public DomainMessage open(@Receiver Safe safe) {
			return new DomainMessage("1234");
		}

		@Send(value = "packing", type = MessageType.FUTURE, action = "wrap")
		public DomainMessage pack(String item) {
			return new DomainMessage(item);
		}

		/**
		 * With asyn = false, the test expects this send to run the handler on the caller's thread,
		 * unlike pack.
		 */
		@Send(value = "packing", type = MessageType.FUTURE, action = "box", asyn = false)
		public DomainMessage packNow(String item) {
			return new DomainMessage(item);
		}
	}

	@Model
	public static class Shop {
		@Autowired
		OrderService orders;
	}

	@Consumer("orders")
	public static class OrderHandler implements DomainEventHandler {
		public void onEvent(DisruptorEvent event, boolean endOfBatch) {
			// Writes the result into the message that place returns to the caller: 'book' gives
			// 'accepted book'.
			event.getDomainMessage().setEventResult("accepted " + event.getDomainMessage().getEventSource());
		}
	}

	public static class OrderAudit {
		final CountDownLatch audited = new CountDownLatch(1);

		@OnEvent("orders")
		public void audit(DomainMessage message) {
			// Only the 'book' message counts down, so the 'pen' sent by other tests cannot open
			// the latch.
			if ("book".equals(message.getEventSource())) {
				audited.countDown();
			}
		}
	}

	@Consumer("broken")
	public static class BrokenHandler implements DomainEventHandler {
		public void onEvent(DisruptorEvent event, boolean endOfBatch) {
			throw new IllegalArgumentException("out of stock");
		}
	}

	@Consumer("packing")
	public static class PackingHandler implements DomainEventHandler {
		/**
		 * Written on the handler's thread and read on the test thread, hence volatile.
		 */
		volatile Thread thread;

		public void onEvent(DisruptorEvent event, boolean endOfBatch) {
			thread = Thread.currentThread();
			event.getDomainMessage().setEventResult(event.getAction() + " " + event.getDomainMessage().getEventSource());
		}
	}

	public interface Audit {
		String audit();
	}

	public static class Auditor implements Audit {
		public String audit() {
			return "audited";
		}
	}

	public static class Beans {
		@Bean
		public ConcurrentMapCacheManager cacheManager() {
			return new ConcurrentMapCacheManager();
		}

		@Bean
		public MessageTransactionContext messageTransactionContext() {
			return new MessageTransactionContext();
		}
	}

	private static AnnotationConfigApplicationContext context;
	private static Shop shop;

	@BeforeClass
	public static void startContext() {
		context = new AnnotationConfigApplicationContext();
		// The scan supplies the framework beans, and register adds the sample consumers so
		// ConsumerLoader finds them on refresh.
		context.scan("com.ixtatec.component.ddd.model", "com.ixtatec.component.ddd.message", "com.ixtatec.component.ddd.reactor", "com.ixtatec.component.ddd.dci");
		context.register(Beans.class, OrderHandler.class, OrderAudit.class, BrokenHandler.class, PackingHandler.class);
		context.refresh();
		// makeModel is used instead of new Shop(), because the tests rely on the orders field
		// being injected.
		shop = context.getBean(ModelEnhancer.class).makeModel(Shop.class);
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	@Test
	public void eventsReachHandlerBeansAndEventMethods() throws Exception {
		DomainMessage message = shop.orders.place("book");
		assertEquals("accepted book", message.getEventResult());
		// The OnEvent method may run on another thread, so the test waits up to 5 seconds for the
		// latch instead of checking at once.
		assertTrue(context.getBean(OrderAudit.class).audited.await(5, TimeUnit.SECONDS));
		// A send whose method returns void and does nothing must still complete without throwing.
		shop.orders.forget("pen");
	}

	@Test
	public void aFailingConsumerFailsTheResult() {
		try {
			// The handler's exception surfaces only when the result is read, wrapped in an
			// IllegalStateException whose cause is the original exception.
			shop.orders.breakDown().getEventResult();
			fail("the consumer's exception must reach the caller");
		} catch (IllegalStateException expected) {
			assertEquals("out of stock", expected.getCause().getMessage());
		}
	}

	@Test
	public void commandsRunOnTheReceiverModel() {
		Order order = new Order();
		// The event source 'Mail' is passed to Order.ship, giving 'shipped by Mail', and
		// commandTopic shows the command ran on this very order object.
		assertEquals("shipped by Mail", shop.orders.ship(order, "clerk").getEventResult());
		assertEquals("ship", order.commandTopic);
		try {
			// Without a Receiver parameter the send is expected to fail with
			// IllegalArgumentException.
			shop.orders.shipNowhere(order);
			fail("a command needs a receiver");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void futureEventsRunAsTasks() {
		PackingHandler handler = context.getBean(PackingHandler.class);
		DomainMessage message = shop.orders.packNow("cup");
		// packNow is synchronous, so the handler ran on this thread and received the action 'box',
		// giving 'box cup'.
		assertSame(Thread.currentThread(), handler.thread);
		assertEquals("box cup", message.getEventResult());

		assertEquals("wrap vase", shop.orders.pack("vase").getEventResult());
		// PackingHandler sets thread before it sets the result, so once 'wrap vase' is seen, the
		// field already holds the handler's own, different thread.
		assertNotSame(Thread.currentThread(), handler.thread);
	}

	@Test
	public void theReactorRunsClosuresOnADisruptorThread() {
		final Thread caller = Thread.currentThread();
		DomainMessage message = context.getBean(EventReactor.class).react(new EventReactor.Closure() {
			public Object call() {
				// The result is Boolean.TRUE only if the closure ran off the calling thread.
				return Thread.currentThread() != caller;
			}
		});
		assertEquals(Boolean.TRUE, message.getEventResult());
	}

	@Test
	public void transactionsGiveTheirResultOnce() {
		MessageTransactionContext transactions = context.getBean(MessageTransactionContext.class);
		transactions.addTransaction("t1", shop.orders.place("pen"));
		assertEquals("accepted pen", transactions.waitForTransaction("t1"));
		// The first wait hands out the result; a second wait on the same id returns null.
		assertNull(transactions.waitForTransaction("t1"));
	}

	@Test
	public void assignedRolesAnswerBesideTheModel() {
		Order order = new Order();
		// assign returns one object that is both the Order and an Audit, so it can be cast to
		// either type.
		Object assigned = context.getBean(MessageTransactionContext.class).assign(order, new Auditor());
		assertEquals("audited", ((Audit) assigned).audit());
		// Calling ship directly on the assigned object runs the model's method without any send.
		assertEquals("shipped by Mail", ((Order) assigned).ship("Mail"));
	}

	@Test
	public void commandsReachARoleAssignedReceiver() {
		Safe safe = new Safe();
		Object assigned = context.getBean(MessageTransactionContext.class).assign(safe, new Auditor());
		shop.orders.open((Safe) assigned).getEventResult();
		// The assigned object is passed as the receiver, yet openedWith shows the command reached
		// the original safe.
		assertEquals("1234", safe.openedWith);
	}
}
