package com.ixtatec.component.ddd.dci;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.DelegatingIntroductionInterceptor;
import org.springframework.stereotype.Component;

/**
 * Returns a proxy of the data model that also implements the role's interfaces, their calls going
 * to the role.
 */
@Component
public class DefaultRoleAssigner implements RoleAssigner {

	@Override
	public Object assign(Object dataModel, Object role) {
		ProxyFactory proxyFactory = new ProxyFactory(dataModel);
		// Class-based proxy, so the result still casts to the data model's class as well as to the
		// role's interfaces.
		proxyFactory.setProxyTargetClass(true);
		proxyFactory.addAdvice(new DelegatingIntroductionInterceptor(role));
		return proxyFactory.getProxy();
	}
}
