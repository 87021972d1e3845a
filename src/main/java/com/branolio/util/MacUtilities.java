/*
 * Wraps a native macOS library, loaded once when the class initialises, and exposes its Dock icon,
 * system power and Address Book calls as static methods. A single static listener receives power
 * events through the two fire methods, which do nothing while no listener is set. Power
 * notification is switched on and off by private native calls that each run on a new thread, so
 * the public enable and disable methods return before the native work is done.
 */
package com.branolio.util;

import java.util.Date;
import java.util.List;

/**
 * A wrapper for the Mac OS X utilities module. It loads the mac utilities 
 * library and provides methods to Java invoke native methods.
 * 
 */
public class MacUtilities {

    static {
        // The library is picked by a substring test on the architecture name, so "x86_64" or
        // "aarch64" loads macutilities64 and "i386" or "ppc" loads macutilities. If loading fails,
        // the UnsatisfiedLinkError aborts class initialisation, and every later use of the class
        // then fails too.
        if (System.getProperty("os.arch").indexOf("64") == -1) {
            System.loadLibrary("macutilities");
        } else {
            System.loadLibrary("macutilities64");
        }
    }

    /**
     * This is the only listener slot, so setting a new listener replaces the previous one, and
     * setting null turns the fire methods into no-ops.
     */
    private static SystemPowerListener listener;

    /**
     * Tells the Dock to show the icon of the running application to the path
     * given as argument.
     * 
     * @param path
     *            An icon path.
     */
    public static synchronized native void updateDockIconToRunning(String path);

    /**
     * Sets the default icon in the Dock.
     */
    public static synchronized native void updateDockIconToDefault();

    /**
     * Sets the system power listener. Only one listener is allowed.
     * 
     * @param listener
     *            The system power listener.
     */
    public static void setSystemPowerListener(SystemPowerListener listener) {
        // No checks are made here, so a null or repeated listener is simply stored.
        MacUtilities.listener = listener;
    }

    /**
     * Returns the system power listener.
     * 
     * @return The system power listener.
     */
    public static SystemPowerListener getSystemPowerListener() {
        return listener;
    }

    /**
     * Fires the {@link SystemPowerListener#systemSleeping()} method of the
     * active system power listener, if it's not <code>null</code>.
     */
    public static void fireSystemSleeping() {
        // The null check means a sleep event that arrives before any listener is registered is
        // dropped, not queued.
        if (listener != null) {
            // The listener runs on whatever thread called this method, so any thread handling it
            // needs is up to the listener.
            listener.systemSleeping();
        }
    }

    /**
     * Fires the {@link SystemPowerListener#systemPowered()} method of the
     * active system power listener, if it's not <code>null</code>.
     */
    public static void fireSystemPowered() {
        // This mirrors fireSystemSleeping: a wake event with no registered listener is ignored.
        if (listener != null) {
            listener.systemPowered();
        }
    }

    /**
     * Enables the system power notification on a separate thread. When enabled
     * the active system power listener will receive
     * {@link SystemPowerListener#systemSleeping()} and
     * {@link SystemPowerListener#systemPowered()} events.
     */
    public static void enableSystemPowerNotification() {
        // Each call starts a new unnamed thread, which inherits its daemon status from the caller,
        // and the caller does not wait for it. Calling enable twice starts two threads that both
        // run the native enable.
        new Thread(new Runnable() {
            @Override
            public void run() {
               // Any exception thrown by the native call ends only this worker thread and is never
               // reported back to the code that called enableSystemPowerNotification.
               enableSystemPowerNotificationImpl(); 
            }
        }).start();
    }

    /**
     * Disables the system power notification on a separate thread.
     */
    public static void disableSystemPowerNotification() {
        // Enable and disable run on separate threads, so if one is called right after the other,
        // the order in which the native calls run is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
               // Like the enable path, this call runs in the background, so events may still reach
               // the listener for a short time after disableSystemPowerNotification returns.
               disableSystemPowerNotificationImpl(); 
            }
        }).start();
    }

    /**
     * This method is private, so it is reached only through the thread started in
     * enableSystemPowerNotification.
     */
    private static native void enableSystemPowerNotificationImpl();

    /**
     * It is reached only through the thread started in disableSystemPowerNotification.
     */
    private static native void disableSystemPowerNotificationImpl();

    /**
     * Returns the default name ordering of the Address Book.
     * 
     * @return The default name ordering.
     */
    public static native int getABAddressBookDefaultNameOrdering();

    /**
     * Returns the uid of the current user record in the Address Book.
     * 
     * @return The uid of the current user.
     */
    public static native String getABAddressBookMe();

    /**
     * Returns all the people uids in the address book.
     * 
     * @return The list of uids of all people in the Address Book.
     */
    public static native List<String> getABAddressBookPeople();

    /**
     * Checks whether the address book contains the uid given as argument.
     * 
     * @param uid
     *            The record uid.
     * @return <code>true</code> if the address book contains the uid given,
     *         <code>false</code> otherwise.
     */
    public static native boolean hasABRecord(String uid);

    /**
     * Returns the property value as an int.
     * 
     * @param uid
     *            The person uid.
     * @param property
     *            The property name
     * @return The property value as an int.
     */
    public static native int getABPersonPropertyAsInt(String uid,
            String property);

    /**
     * Returns the property value as a date.
     * 
     * @param uid
     *            The person uid.
     * @param property
     *            The property name.
     * @return The property value as a {@link Date} object or <code>null</code>
     *         if that property value don't exist or that property is not
     *         allowed to return a date.
     */
    public static native Date getABPersonPropertyAsDate(String uid,
            String property);

    /**
     * Returns the property value as a string.
     * 
     * @param uid
     *            The person uid.
     * @param property
     *            The property name.
     * @return The property value as a string or <code>null</code> if that
     *         property value don't exist or that property is not allowed to
     *         return a string.
     */
    public static native String getABPersonPropertyAsString(String uid,
            String property);

    /**
     * Returns the multi-value property entry label as a string.
     * 
     * @param uid
     *            The person uid.
     * @param property
     *            The property name.
     * @param identifier
     *            The identifier of the label.
     * @return The multi-value property entry label or <code>null</code> if that
     *         label don't exist or that label is not allowed to return a
     *         string.
     */
    public static native String getABPersonLabelAsString(String uid,
            String property, String identifier);

    /**
     * Returns the dictionary key of a multi-value property entry as a string.
     * 
     * @param uid
     *            The person uid.
     * @param property
     *            The property name.
     * @param identifier
     *            The identifier of the label.
     * @param key
     *            The name of the dictionary key.
     * @return The dictionary key value or <code>null</code> if that
     *         key don't exist or that key is not allowed to return a string.
     */
    public static native String getABPersonKeyAsString(String uid,
            String property, String identifier, String key);

    /**
     * Shows an Address Book person record in the Address Book GUI.
     * 
     * @param uid
     *            The person uid.
     */
    public static native void showABPerson(String uid);

    /**
     * Opens an Address Book person record with the Address Book GUI sheet
     * editor.
     * 
     * @param uid
     *            The person uid.
     */
    public static native void editABPerson(String uid);
}
