/*
 * Checks which callback each account call fires against the running server, with the tables
 * emptied around every test. Each call runs through fired, which records the callback's name. That
 * lets one assertEquals check both the outcome and that exactly one callback ran. The last two
 * tests point the manager at addresses that give no usable answer.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.util.function.BiConsumer;

import org.junit.Test;

public class AccountTest extends StandInTest {
    private final TransferManager transfer = new TransferManager();

    private static UserInfo user(String name, String password) {
        UserInfo usr = new UserInfo();
        usr.setUserName(name);
        usr.setPassWord(password);
        usr.setEmail(name + "@example.org");
        return usr;
    }

    /** Which callback the job fired. */
    private static String fired(BiConsumer<UserInfo, CallBackMethods> job, UserInfo usr) {
        // Reading the builder right after accept assumes the call reports back before it returns;
        // a callback that has not fired leaves the empty string.
        StringBuilder fired = new StringBuilder();
        job.accept(usr, new CallBackMethods() {
            public void onSuccess() { fired.append("success"); }
            public void onError() { fired.append("error"); }
            public void onFailed() { fired.append("failed"); }
            public void onBadLink() { fired.append("badlink"); }
        });
        return fired.toString();
    }

    @Test
    public void registerRefusesATakenName() {
        assertEquals("success", fired(transfer::doRegister, user("alice", "secret")));
        assertEquals("error", fired(transfer::doRegister, user("alice", "other")));
    }

    @Test
    public void loginChecksThePassword() {
        fired(transfer::doRegister, user("alice", "secret"));
        assertEquals("success", fired(transfer::doLogin, user("alice", "secret")));
        assertEquals("error", fired(transfer::doLogin, user("alice", "wrong")));
    }

    @Test
    public void updateStoresTheNewDetailsOfAKnownUser() throws Exception {
        fired(transfer::doRegister, user("alice", "secret"));
        UserInfo changed = user("alice", "newer");
        changed.setIntroduction("hello");
        assertEquals("success", fired(transfer::doUpdate, changed));
        assertEquals("success", fired(transfer::doLogin, user("alice", "newer")));
        assertEquals("hello", query("select intro from users where username = 'alice'"));
        // An update that matches no row is refused.
        assertEquals("error", fired(transfer::doUpdate, user("nobody", "x")));
    }

    @Test
    public void unreachableServerIsABadLink() {
        // Port 1 is expected to refuse the connection.
        transfer.setUrl("http://127.0.0.1:1/matchpro-0.4.0-TEST");
        assertEquals("badlink", fired(transfer::doRegister, user("alice", "secret")));
    }

    @Test
    public void unrecognisedAnswerIsABadLink() {
        // Any request under this URL gets a stored file or a 404 rather than one of the server's
        // status words.
        transfer.setUrl("http://127.0.0.1/image-path");
        assertEquals("badlink", fired(transfer::doRegister, user("alice", "secret")));
        assertEquals("badlink", fired(transfer::doUpdate, user("alice", "secret")));
    }
}
