package com.e1c.link.agent.dist;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The agent as its start script runs it, from the working directory of the tests, with the
 * configuration and bundles of an agent folder; its objects are reached by reflection, since they
 * live in the bundles' class loaders.
 */
final class Agent {

	final Framework framework;

	Agent(File home, boolean cleanStorage) throws Exception {
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, "conf/config.properties"))) {
			conf.load(in);
		}
		Map<String, String> props = new HashMap<String, String>();
		for (String name : conf.stringPropertyNames()) {
			props.put(name, conf.getProperty(name));
		}
		props.put("org.osgi.framework.storage.clean", cleanStorage ? "onFirstInit" : "none");
		props.put("felix.auto.deploy.dir", new File(home, "bundle").getAbsolutePath());
		new File("log").mkdirs();
		new File("load").mkdirs();
		framework = new FrameworkFactory().newFramework(props);
		framework.init();
		AutoProcessor.process(props, framework.getBundleContext());
		framework.start();
	}

	BundleContext context() {
		return framework.getBundleContext();
	}

	/** The service of a class name and filter, waiting for it */
	Object service(String className, String filter) throws Exception {
		ServiceReference<?> ref = reference(className, filter);
		return context().getService(ref);
	}

	ServiceReference<?> reference(String className, String filter) throws Exception {
		String f = "(objectClass=" + className + ")";
		ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(context(),
				context().createFilter(filter == null ? f : "(&" + f + filter + ")"), null);
		tracker.open(true);
		try {
			if (tracker.waitForService(60000) == null) {
				throw new AssertionError("no service " + className + " " + filter);
			}
			return tracker.getServiceReference();
		} finally {
			tracker.close();
		}
	}

	Bundle bundle(String symbolicName) {
		for (Bundle b : context().getBundles()) {
			if (b.getSymbolicName().equals(symbolicName)) {
				return b;
			}
		}
		throw new AssertionError("no bundle " + symbolicName);
	}

	/** A class as the agent's bundle of that name sees it */
	Class<?> type(String bundle, String className) throws ClassNotFoundException {
		return bundle(bundle).loadClass(className);
	}

	void stop() throws Exception {
		framework.stop();
		framework.waitForStop(60000);
	}

	static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
