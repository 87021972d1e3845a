/*
 * A calling program's use of MacUtilities: run it as the README says, with an icon path.
 */
import com.branolio.util.MacUtilities;
import com.branolio.util.SystemPowerListener;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers a power listener, turns on power notifications and sets the dock icon from the image
 * path in the first argument. It then prints the address book's name ordering, the "me" record and
 * each person's first and last name, and opens the "me" record when there is one. Finally it waits
 * up to five seconds for power events, then turns notifications off and restores the default dock
 * icon.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        // A count of two is one sleep plus one wake, so the wait below ends early only after both
        // have arrived.
        final CountDownLatch events = new CountDownLatch(2);
        MacUtilities.setSystemPowerListener(new SystemPowerListener() {
            public void systemSleeping() {
                System.out.println("System sleeping");
                events.countDown();
            }

            public void systemPowered() {
                System.out.println("System powered");
                events.countDown();
            }
        });
        MacUtilities.enableSystemPowerNotification();
        MacUtilities.updateDockIconToRunning(args[0]);
        System.out.println("Name ordering: " + MacUtilities.getABAddressBookDefaultNameOrdering());
        String me = MacUtilities.getABAddressBookMe();
        System.out.println("Me: " + me);
        for (String uid : MacUtilities.getABAddressBookPeople()) {
            System.out.println(uid + ": " + MacUtilities.getABPersonPropertyAsString(uid, "First") + " "
                    + MacUtilities.getABPersonPropertyAsString(uid, "Last"));
        }
        if (me != null) {
            MacUtilities.showABPerson(me);
        }
        // await returns false on timeout, and the cleanup below runs in either case.
        if (!events.await(5, TimeUnit.SECONDS)) {
            System.out.println("No more power events");
        }
        MacUtilities.disableSystemPowerNotification();
        MacUtilities.updateDockIconToDefault();
    }
}
