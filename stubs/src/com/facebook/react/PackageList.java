/* Stand-in for React Native (not served; the host cannot run on the JVM): only the members this project calls. */
package com.facebook.react;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.List;

/** The autolinked packages: the splash screen's (npm react-native-splash-screen). */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new ArrayList<>();
        // This stub's list lacks MainReactPackage, which React Native's generated list always puts
        // first.
        packages.add(new SplashScreenReactPackage());
        return packages;
    }
}
