package com.valnetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasStore;
import com.baasbox.android.BaasUser;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the test data, a logged-in user, and waiting for the main looper. */
final class Fixtures {
    private Fixtures() {
    }

    /** Reloads the test data and forgets what earlier tests left in the app's static state. */
    static void reset() throws Exception {
        BaasStore.load(Fixtures.class.getResource("/data.json").getPath());
        Field db = AppDBHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        appUser.user = null;
        appUser.setAppUser(null);
        appUser.children = new ArrayList<>();
        MyApp.setMessages(new ArrayList<appMessage>());
        MyApp.MessageViewUserEmail = "";
        MyApp.setPostLinks(null);
    }

    /** Logs in as the app does and stores the user row that SplashActivity and the screens read. */
    static BaasUser login(String name, String password) throws Exception {
        BaasUser user = BaasUser.withUserName(name);
        user.setPassword(password);
        BaasResult<BaasUser> result = user.loginSync();
        if (!result.isSuccess()) throw new AssertionError(result.error());
        appUser.user = user;
        appUser row = new appUser();
        row.username = name;
        row.password = password;
        row.firstname = user.getScope(BaasUser.Scope.REGISTERED).getString("firstname");
        row.email = user.getScope(BaasUser.Scope.REGISTERED).getString("email");
        row.rolename = user.getScope(BaasUser.Scope.REGISTERED).getString("role");
        AppDBHelper.getInstance(RuntimeEnvironment.getApplication()).getAppUserDao().create(row);
        appUser.setAppUser(row);
        return user;
    }

    /** Runs the main looper, with short sleeps for background threads, until done is true (5 s at most). */
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
