/*
 * Loads optional modules whose class names come from a string-array resource and forwards app
 * events to them. On app creation it creates each listed class by reflection, keys it by the id
 * its initialize method returns, and calls onApplicationCreate on each. Later calls pass referral
 * intents, component queries and server customizations to every loaded hook. Class names that
 * cannot be found are logged and skipped. Until onAppCreate runs the map is empty, so every call
 * reaches no hook, and HashMap order means modules are called in no fixed order.
 */
package com.evririo.lockscreen.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleExtension;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.OnOffApp;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleManager implements AppLifecycleExtension {

	private static final String TAG = ModuleManager.class.getSimpleName();

	/**
	 * Maps the module id from initialize() to its hook; a later hook returning the same id
	 * replaces the earlier one.
	 */
	private final Map<String, ModuleHook> hooks;
	private final Application application;

	public ModuleManager(Application application) {
		hooks = new HashMap<>();
		this.application = application;
	}

	private void init() {
		for (String hookClassName : getHookClassNames()) {
			Class<?> clazz;
			try {
				clazz = Class.forName(hookClassName);
			} catch (ClassNotFoundException e) {
				Logger.i(TAG, "init - ClassNotFoundException: hookClassName=" + hookClassName);
				continue;
			}
			ModuleHook hook;
			try {
				// Needs a public no-argument constructor. A class that cannot be created or is not
				// a ModuleHook is logged, asserted on and skipped.
				hook = ((ModuleHook) clazz.newInstance());
			} catch (Exception e) {
				Logger.e(TAG, "init - unexpected error: hookClassName=" + hookClassName, e);
				Assert.assertTrue("found hook must comply with the interface", false);
				continue;
			}
			// A null id fails checkNotNull and throws out of init, so the remaining modules are
			// not loaded.
			hooks.put(Preconditions.checkNotNull(hook.initialize()), hook);
		}
		Logger.log(TAG, "init - all modules: " + hooks);
	}

	@UiThread
	@Override
	public void onAppCreate(@NonNull Application application) {
		// Hooks must be loaded first, since performOperationOnAll only visits entries already in
		// the map.
		init();
		performOperationOnAll(new HookOperation() {
			@Override
			public void onHook(String key, ModuleHook moduleHook) {
				// Passes the application given to the constructor, not this method's argument.
				moduleHook.onApplicationCreate(ModuleManager.this.application);
			}

			@Override
			public String toString() {
				return "onApplicationCreate";
			}
		});
	}

	/**
	 * Runs the operation once per hook in HashMap iteration order. Each anonymous operation
	 * overrides toString so the log line names it.
	 */
	private void performOperationOnAll(HookOperation operation) {
		for (Map.Entry<String, ModuleHook> mapping : hooks.entrySet()) {
			String key = mapping.getKey();
			ModuleHook moduleHook = mapping.getValue();
			Logger.log(TAG, "performOperationOnAll: id=%s operation=%s", key, operation);
			operation.onHook(key, moduleHook);
		}
	}

	private String[] getHookClassNames() {
		return application.getResources().getStringArray(R.array.dynamic_app_modules);
	}

	public Collection<ComponentName> getAllComponents() {
		final List<ComponentName> components = new ArrayList<>();
		performOperationOnAll(new HookOperation() {
			@Override
			public void onHook(String key, ModuleHook moduleHook) {
				// A hook returning null fails checkNotNull and aborts the whole collection.
				components.addAll(Preconditions.checkNotNull(moduleHook.getComponents()));
			}

			@Override
			public String toString() {
				return "getAllComponents";
			}
		});
		// Empty when no hooks are loaded or none returns components.
		return components;
	}
	public void onReferralReceive(final Context context, final Intent intent) {
		performOperationOnAll(new HookOperation() {
			@Override
			public void onHook(String key, ModuleHook moduleHook) {
				moduleHook.onReferralReceive(context, intent);
			}

			@Override
			public String toString() {
				return "onReferralReceive";
			}
		});

	}

	private interface HookOperation {
		void onHook(String key, ModuleHook moduleHook);
	}

	public boolean handleCustomization(final OnOffApp onOffApp) {
		// A one-element array lets the anonymous class update the result. |= keeps it true once
		// any hook handles the item, and every hook is still called. For example, hooks returning
		// false, true, false give true.
		final boolean[] handled = {false};
		performOperationOnAll(new HookOperation() {
			@Override
			public void onHook(String key, ModuleHook moduleHook) {
				handled[0] |= moduleHook.handleCustomization(onOffApp);
			}

			@Override
			public String toString() {
				return "handleCustomization";
			}
		});
		return handled[0];
	}

	public boolean handleCustomization(final GeneralSetter setter) {
		// Same any-hook-handled rule as the OnOffApp overload, applied to a GeneralSetter.
		final boolean[] handled = {false};
		performOperationOnAll(new HookOperation() {
			@Override
			public void onHook(String key, ModuleHook moduleHook) {
				handled[0] |= moduleHook.handleCustomization(setter);
			}

			@Override
			public String toString() {
				return "handleCustomization";
			}
		});
		return handled[0];
	}
}
