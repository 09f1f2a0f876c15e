// Stand-in for JBoss Seam 2 (not served by any registry here): the host's part, a small component container.
package org.jboss.seam;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.Search;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Factory;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.log.Log;
import org.jboss.seam.security.Identity;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Finds the @Name classes, creates each in its scope's context and, around every call made on a
 * component from outside it, checks @Restrict, injects @In and @Logger fields, outjects @Out fields,
 * runs the outer call in one transaction of the conversation's entity manager, ends the conversation
 * after an @End method and schedules @Asynchronous calls with Quartz.
 */
public class Container {

	private static final Map<String, Class<?>> COMPONENTS = new HashMap<String, Class<?>>();
	private static final Map<String, Method> FACTORIES = new HashMap<String, Method>();
	private static final ThreadLocal<int[]> CALL_DEPTH = new Counter();
	private static final ThreadLocal<Boolean> ENDING = new ThreadLocal<Boolean>();
	private static final String LONG_RUNNING = "org.jboss.seam.conversation.longRunning";
	private static final ThreadLocal<Boolean> ASYNC = new ThreadLocal<Boolean>();
	private static final ExpressionFactory EL = new de.odysseus.el.ExpressionFactoryImpl();
	private static EntityManagerFactory entityManagerFactory;
	private static Scheduler scheduler;

	/** Boots on the persistence unit; system properties named hibernate.* override its settings. */
	public static synchronized void boot() {
		if (entityManagerFactory != null) {
			return;
		}
		Map<String, String> overrides = new HashMap<String, String>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("hibernate.")) {
				overrides.put(key, System.getProperty(key));
			}
		}
		entityManagerFactory = Persistence.createEntityManagerFactory("superapp", overrides);
		try {
			for (URL root : Collections.list(Container.class.getClassLoader().getResources(""))) {
				if ("file".equals(root.getProtocol())) {
					scan(new File(root.toURI()), "");
				}
			}
			Properties quartz = new Properties();
			quartz.setProperty("org.quartz.scheduler.instanceName", "superapp");
			quartz.setProperty("org.quartz.threadPool.threadCount", "2");
			quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			quartz.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
			quartz.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
			scheduler = new StdSchedulerFactory(quartz).getScheduler();
			scheduler.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (Map.Entry<String, Class<?>> component : COMPONENTS.entrySet()) {
			if (component.getValue().isAnnotationPresent(Startup.class)) {
				component(component.getKey());
			}
		}
		// what the application's post-initialization event did
		call("asyncEventHome", "startup");
		endSession();
	}

	public static Scheduler getScheduler() {
		return scheduler;
	}

	private static void scan(File file, String className) throws ClassNotFoundException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				scan(child, className.isEmpty() ? child.getName() : className + "." + child.getName());
			}
		} else if (className.endsWith(".class") && !className.contains("$")) {
			Class<?> type;
			try {
				type = Class.forName(className.substring(0, className.length() - 6), false, Container.class.getClassLoader());
			} catch (Throwable e) {
				return;
			}
			Name name = type.getAnnotation(Name.class);
			if (name != null) {
				COMPONENTS.put(name.value(), type);
				for (Method method : type.getMethods()) {
					Factory factory = method.getAnnotation(Factory.class);
					if (factory != null) {
						FACTORIES.put(factory.value(), method);
					}
				}
			}
		}
	}

	/** The component of that name, created in its scope's context where it is not there yet. */
	public static Object component(String name) {
		Class<?> type = COMPONENTS.get(name);
		Context context = context(scopeOf(type));
		Object instance = context.get(name);
		if (instance == null) {
			ProxyFactory factory = new ProxyFactory();
			factory.setSuperclass(type);
			factory.setFilter(new MethodFilter() {
				public boolean isHandled(Method method) {
					return !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class;
				}
			});
			try {
				instance = factory.create(new Class[0], new Object[0], new Interceptor(name, type));
			} catch (Exception e) {
				throw new IllegalStateException("cannot create component " + name, e);
			}
			context.set(name, instance);
		}
		return instance;
	}

	/** Calls a component's method by name with the arguments the client sends. */
	public static Object call(String name, String methodName, Object... args) {
		Object component = component(name);
		for (Method method : COMPONENTS.get(name).getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length && fits(method, args)) {
				try {
					return method.invoke(component, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("no method " + name + "." + methodName);
	}

	private static boolean fits(Method method, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Class<?> type = method.getParameterTypes()[i];
			if (args[i] == null ? type.isPrimitive() : !wrap(type).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		return type == boolean.class ? Boolean.class : type == long.class ? Long.class : type == int.class ? Integer.class
				: type == double.class ? Double.class : type == float.class ? Float.class : type == short.class ? Short.class
				: type == byte.class ? Byte.class : Character.class;
	}

	/** The conversation's entity manager, in a transaction. */
	public static FullTextEntityManager entityManager() {
		Context conversation = Contexts.getConversationContext();
		FullTextEntityManager entityManager = (FullTextEntityManager) conversation.get("entityManager");
		if (entityManager == null || !entityManager.isOpen()) {
			entityManager = Search.getFullTextEntityManager(entityManagerFactory.createEntityManager());
			conversation.set("entityManager", entityManager);
		}
		if (!entityManager.getTransaction().isActive()) {
			entityManager.getTransaction().begin();
		}
		return entityManager;
	}

	/** Evaluates an EL expression such as #{identity.loggedIn} against the contexts and components. */
	public static Object evaluate(String expression) {
		ELContext context = new de.odysseus.el.util.SimpleContext(RESOLVER);
		return EL.createValueExpression(context, expression, Object.class).getValue(context);
	}

	/** Ends the current session: its conversation (and entity manager), event and session contexts. */
	public static void endSession() {
		endConversation(false);
		Contexts.getEventContext().clear();
		Contexts.getSessionContext().clear();
	}

	private static void endConversation(boolean commit) {
		EntityManager entityManager = (EntityManager) Contexts.getConversationContext().get("entityManager");
		try {
			if (entityManager != null && entityManager.isOpen()) {
				EntityTransaction transaction = entityManager.getTransaction();
				if (transaction.isActive()) {
					if (commit && !transaction.getRollbackOnly()) {
						transaction.commit();
					} else {
						transaction.rollback();
					}
				}
			}
		} finally {
			if (entityManager != null && entityManager.isOpen()) {
				entityManager.close();
			}
			Contexts.getConversationContext().clear();
		}
	}

	/** Commits the outer call; outside a long-running conversation the next call starts on a fresh persistence context. */
	private static void commit() {
		EntityManager entityManager = (EntityManager) Contexts.getConversationContext().get("entityManager");
		if (entityManager != null && entityManager.isOpen()) {
			if (entityManager.getTransaction().isActive()) {
				if (entityManager.getTransaction().getRollbackOnly()) {
					entityManager.getTransaction().rollback();
				} else {
					entityManager.getTransaction().commit();
				}
			}
			if (Contexts.getConversationContext().get(LONG_RUNNING) == null) {
				entityManager.clear();
			}
		}
	}

	private static ScopeType scopeOf(Class<?> type) {
		Scope scope = type.getAnnotation(Scope.class);
		// Every class without @Scope lands in EVENT here, whereas Seam picks the default by
		// component kind, such as CONVERSATION for entity beans and stateful session beans.
		return scope == null ? ScopeType.EVENT : scope.value();
	}

	private static Context context(ScopeType scope) {
		switch (scope) {
		case APPLICATION:
			return Contexts.getApplicationContext();
		case SESSION:
			return Contexts.getSessionContext();
		case CONVERSATION:
			return Contexts.getConversationContext();
		default:
			return Contexts.getEventContext();
		}
	}

	/** A context variable, else the component (created when asked to or @AutoCreate), else a @Factory's result. */
	private static Object lookup(String name, ScopeType scope, boolean create) {
		if ("identity".equals(name)) {
			return Identity.instance();
		}
		if ("entityManager".equals(name)) {
			return entityManager();
		}
		Object value = null;
		if (scope != ScopeType.UNSPECIFIED) {
			value = context(scope).get(name);
		} else {
			// Only these four contexts are searched, whereas Seam's unscoped lookup also checks
			// the stateless, method, page and business-process contexts.
			for (ScopeType each : new ScopeType[] { ScopeType.EVENT, ScopeType.CONVERSATION, ScopeType.SESSION, ScopeType.APPLICATION }) {
				value = value != null ? value : context(each).get(name);
			}
		}
		Class<?> type = COMPONENTS.get(name);
		if (value == null && type != null && (create || type.isAnnotationPresent(AutoCreate.class))) {
			value = component(name);
		}
		Method factory = FACTORIES.get(name);
		if (value == null && factory != null) {
			try {
				value = factory.invoke(component(factory.getDeclaringClass().getAnnotation(Name.class).value()));
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			ScopeType factoryScope = factory.getAnnotation(Factory.class).scope();
			context(factoryScope != ScopeType.UNSPECIFIED ? factoryScope : scopeOf(factory.getDeclaringClass())).set(name, value);
		}
		return value;
	}

	private static final ELResolver RESOLVER = new CompositeELResolver() {
		{
			add(new ELResolver() {
				public Object getValue(ELContext context, Object base, Object property) {
					if (base != null) {
						return null;
					}
					context.setPropertyResolved(true);
					return lookup(property.toString(), ScopeType.UNSPECIFIED, true);
				}

				public Class<?> getType(ELContext context, Object base, Object property) {
					return null;
				}

				public void setValue(ELContext context, Object base, Object property, Object value) {
				}

				public boolean isReadOnly(ELContext context, Object base, Object property) {
					return true;
				}

				public java.util.Iterator<java.beans.FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
					return null;
				}

				public Class<?> getCommonPropertyType(ELContext context, Object base) {
					return base == null ? String.class : null;
				}
			});
			add(new MapELResolver());
			add(new ListELResolver());
			add(new ArrayELResolver());
			add(new BeanELResolver());
		}
	};

	private static class Counter extends ThreadLocal<int[]> {
		protected int[] initialValue() {
			return new int[1];
		}
	}

	private static class Interceptor implements MethodHandler {

		private final String name;
		private final Class<?> type;
		private final ThreadLocal<int[]> depth = new Counter();

		Interceptor(String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}

		public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
			if (depth.get()[0] > 0) {
				try {
					return proceed.invoke(self, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			Restrict restrict = method.getAnnotation(Restrict.class) != null ? method.getAnnotation(Restrict.class) : type.getAnnotation(Restrict.class);
			// Any refusal throws SecurityException here, whereas Seam throws NotLoggedInException
			// when nobody is logged in and AuthorizationException otherwise.
			if (restrict != null && !Boolean.TRUE.equals(evaluate(restrict.value()))) {
				throw new SecurityException(name + " refused: " + restrict.value());
			}
			if (method.isAnnotationPresent(Asynchronous.class) && !Boolean.TRUE.equals(ASYNC.get())) {
				return schedule(method, args);
			}
			boolean outer = CALL_DEPTH.get()[0] == 0;
			depth.get()[0]++;
			CALL_DEPTH.get()[0]++;
			try {
				inject(self);
				Object result = proceed.invoke(self, args);
				outject(self);
				if (method.isAnnotationPresent(Begin.class)) {
					// This only sets a flag, so @Begin inside a running long-running conversation
					// passes silently, whereas Seam throws unless the annotation says join=true.
					Contexts.getConversationContext().set(LONG_RUNNING, true);
				}
				if (method.isAnnotationPresent(End.class)) {
					ENDING.set(true);
				}
				if (outer) {
					if (Boolean.TRUE.equals(ENDING.get())) {
						endConversation(true);
					} else {
						commit();
					}
				}
				return result;
			} catch (InvocationTargetException e) {
				if (outer) {
					endConversation(false);
				}
				throw e.getCause();
			} catch (RuntimeException e) {
				if (outer) {
					endConversation(false);
				}
				throw e;
			} finally {
				depth.get()[0]--;
				CALL_DEPTH.get()[0]--;
				if (outer) {
					ENDING.set(false);
				}
			}
		}

		private void inject(Object self) throws IllegalAccessException {
			for (Class<?> each = type; each != Object.class; each = each.getSuperclass()) {
				for (Field field : each.getDeclaredFields()) {
					In in = field.getAnnotation(In.class);
					if (in != null) {
						Object value = lookup(field.getName(), in.scope(), in.create());
						if (value == null && in.required()) {
							throw new IllegalStateException("@In attribute requires non-null value: " + name + "." + field.getName());
						}
						field.setAccessible(true);
						field.set(self, value);
					} else if (field.isAnnotationPresent(Logger.class)) {
						field.setAccessible(true);
						// The Log is built without a category, whereas Seam names it after the
						// component class or the @Logger value.
						field.set(self, new Log());
					}
				}
			}
		}

		private void outject(Object self) throws IllegalAccessException {
			for (Class<?> each = type; each != Object.class; each = each.getSuperclass()) {
				for (Field field : each.getDeclaredFields()) {
					Out out = field.getAnnotation(Out.class);
					if (out != null) {
						field.setAccessible(true);
						Object value = field.get(self);
						if (value == null && out.required()) {
							throw new IllegalStateException("@Out attribute requires non-null value: " + name + "." + field.getName());
						}
						context(out.scope() != ScopeType.UNSPECIFIED ? out.scope() : scopeOf(type)).set(field.getName(), value);
					}
				}
			}
		}

		private Object schedule(Method method, Object[] args) throws SchedulerException {
			Date when = new Date();
			String cron = null;
			Annotation[][] annotations = method.getParameterAnnotations();
			// Only @Expiration and @IntervalCron parameters are read, so arguments marked
			// @Duration, @IntervalDuration or @FinalExpiration, which Seam honours, are ignored
			// here.
			for (int i = 0; i < args.length; i++) {
				for (Annotation annotation : annotations[i]) {
					if (annotation instanceof Expiration) {
						when = (Date) args[i];
					} else if (annotation instanceof IntervalCron) {
						cron = (String) args[i];
					}
				}
			}
			String id = name + "." + method.getName() + "." + UUID.randomUUID();
			JobDetail job = JobBuilder.newJob(AsyncCall.class).withIdentity(id).build();
			job.getJobDataMap().put("component", name);
			job.getJobDataMap().put("method", method);
			job.getJobDataMap().put("args", args);
			TriggerBuilder<Trigger> trigger = TriggerBuilder.newTrigger().withIdentity(id).startAt(when);
			scheduler.scheduleJob(job, cron == null ? trigger.build() : trigger.withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
			return method.getReturnType().isAssignableFrom(QuartzTriggerHandle.class) ? new QuartzTriggerHandle(id) : null;
		}
	}

	/** Runs a scheduled @Asynchronous call in contexts of its own, one run of a schedule at a time. */
	@DisallowConcurrentExecution
	public static class AsyncCall implements Job {

		public void execute(JobExecutionContext context) {
			endSession();
			ASYNC.set(true);
			try {
				Method method = (Method) context.getMergedJobDataMap().get("method");
				method.invoke(component(context.getMergedJobDataMap().getString("component")),
						(Object[]) context.getMergedJobDataMap().get("args"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ASYNC.set(false);
				endSession();
			}
		}
	}
}
