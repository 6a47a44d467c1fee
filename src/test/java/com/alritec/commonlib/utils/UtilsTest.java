/*
 * Covers three helpers using real files and Robolectric broadcasts. FileEncryptUtils scrambles a
 * local video and restores it, Util.checkoutFileWriteOn tells a missing, growing or finished file
 * apart through its callback, and BroadcastReciverManager delivers broadcasts until unregistered.
 * TemporaryFolder gives each test a fresh directory and removes it afterwards.
 */
package com.alritec.commonlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLocalVideoIsRestoredForPlayingAndScrambledAgainAfterwards() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 3000 bytes holding the low eight bits of each index, so any change to the content shows
        // up.
        byte[] video = new byte[3000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        File file = folder.newFile("lesson.mp4");
        Files.write(file.toPath(), video);

        FileEncryptUtils.encryptOption(context, file.getPath());
        FileEncryptUtils.encryptOption(context, "file://" + file.getPath());
        byte[] scrambled = Files.readAllBytes(file.toPath());
        // copyOf trims or zero-pads the file to the original length before comparing.
        assertFalse(Arrays.equals(Arrays.copyOf(scrambled, video.length), video));

        // A local path is returned unchanged, and the file is restored to the original bytes in
        // place.
        assertEquals(file.getPath(), FileEncryptUtils.handlerUrl(context, file.getPath()));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        // A second call leaves the already restored file as it is.
        FileEncryptUtils.handlerUrl(context, file.getPath());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        // A remote URL comes back as given.
        assertEquals("https://cdn/v.mp4", FileEncryptUtils.handlerUrl(context, "https://cdn/v.mp4"));
    }

    @Test
    public void aFileIsMissingStillBeingWrittenOrComplete() throws Exception {
        File done = folder.newFile("done.pdf");
        Files.write(done.toPath(), new byte[100]);
        File growing = folder.newFile("growing.pdf");
        // Writes 10 bytes every 50 ms for 20 rounds, about one second, so the file keeps growing
        // while it is checked.
        Thread writer = new Thread(() -> {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(growing)) {
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[10]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
        });
        writer.start();
        // Checked right after the writer starts, while the file is still growing.
        assertEquals("onWrite", check(growing.getPath()));
        // Waits for the writer to finish before the remaining checks.
        writer.join();
        // The finished 100-byte file reports normalFilr.
        assertEquals("normalFilr", check(done.getPath()));
        assertEquals("noFile", check(new File(folder.getRoot(), "none.pdf").getPath()));
    }

    private static String check(String path) throws Exception {
        // The first callback to run sets the answer, and get waits at most 5 seconds for it.
        java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
        Util.checkoutFileWriteOn(path, new Util.CheckFileCallBack() {
            @Override
            public void onWrite() {
                result.complete("onWrite");
            }

            @Override
            public void normalFilr() {
                result.complete("normalFilr");
            }

            @Override
            public void noFile() {
                result.complete("noFile");
            }
        });
        return result.get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void receiversGetTheAppsBroadcastsUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        BroadcastReciverManager.getInstance().register("com.js.callback", context,
                (c, intent) -> got.add(intent.getStringExtra("js_func")));
        // Delivery runs on the main looper, so the looper is idled before checking.
        context.sendBroadcast(new Intent("com.js.callback").putExtra("js_func", "f"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("f"), got);

        // After unregisterAll the same broadcast reaches no receiver, so got still holds only "f".
        BroadcastReciverManager.getInstance().unregisterAll(context);
        context.sendBroadcast(new Intent("com.js.callback").putExtra("js_func", "g"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("f"), got);
    }
}
