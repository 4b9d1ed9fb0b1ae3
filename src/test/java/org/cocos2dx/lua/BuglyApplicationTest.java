/*
 * Checks the crash callback that Bugly's crash handler holds for this app. For a native crash, the
 * callback must build a map of string fields that holds the crash details and the engine's three
 * info getters. It must also build a UTF-8 extra-data line that joins the crash details.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.proguard.at;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's natives don't exist here: instrumenting the package makes them return null. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.lua")
public class BuglyApplicationTest {
    @Test
    public void crashCallbackReportsTheCrashWithTheEngineStacks() throws Exception {
        // the callback that BuglyApplication handed to Bugly, as Bugly's crash handler (obfuscated "at" in 4.1.9.3) holds it
        BuglyStrategy.a callback = at.a().y;

        // The arguments are crash type, error type, message and stack, and every map value is
        // text, so the int 2 comes back as "2".
        Map<String, String> report = callback.onCrashHandleStart(2, "SIGSEGV", "boom", "#00 pc 0001 libcocos2dlua.so");
        assertEquals("2", report.get("crashType"));
        assertEquals("SIGSEGV", report.get("errorType"));
        assertEquals("boom", report.get("errorMessage"));
        // With the natives returning null, each engine entry holds the four-letter text "null"
        // rather than being absent; assertEquals would fail on a real null.
        assertEquals("null", report.get("getLuaStack"));
        assertEquals("null", report.get("getCPPStack"));
        assertEquals("null", report.get("getOtherInfo"));

        // The extra data is "crashinfo:" followed by four "name->value" pairs joined by " | ", and
        // it ends with the stack passed in; the engine getters do not appear here.
        byte[] extra = callback.onCrashHandleStart2GetExtraDatas(2, "SIGSEGV", "boom", "#00 pc 0001 libcocos2dlua.so");
        assertEquals("crashinfo:crashType->2 | errorType->SIGSEGV | errorMessage->boom | errorStack->#00 pc 0001 libcocos2dlua.so",
                new String(extra, StandardCharsets.UTF_8));
    }
}
