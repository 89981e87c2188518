/*
 * Registers the setup module with React Native: each call builds a new list holding one
 * GtaSetupModule bound to the given context.
 */
package com.renrolin.mobile.dark.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class GtaSetupPackage implements ReactPackage {
	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new GtaSetupModule(reactContext));
		return modules;
	}
}
