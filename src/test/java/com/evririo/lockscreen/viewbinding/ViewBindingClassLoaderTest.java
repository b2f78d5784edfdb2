package com.evririo.lockscreen.viewbinding;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The class loader of dynamic themes: the theme sees the host's viewbinding classes, and a theme
 * that is not installed can't be loaded (the locker then offers it in the store).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewBindingClassLoaderTest {

    @Test
    public void hostClassesComeFromTheApp() throws Exception {
        ViewBindingClassLoader loader = ViewBindingClassLoader.getInstance();
        loader.init(RuntimeEnvironment.getApplication());
        assertSame(LockScreenDelegate.class, loader.loadClass(LockScreenDelegate.class.getName()));
    }

    @Test(expected = ClassNotFoundException.class)
    public void themeThatIsNotInstalledIsNotFound() throws Exception {
        ViewBindingClassLoader loader = ViewBindingClassLoader.getInstance();
        loader.init(RuntimeEnvironment.getApplication());
        loader.loadClass("com.example.missing.dynamictheme.xpb.CustomViewWrap");
    }
}
