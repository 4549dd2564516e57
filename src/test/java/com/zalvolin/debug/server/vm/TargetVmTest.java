/*
 * Drives TargetVm against the app in stubs/HooksApp.java. The app is started held before its main
 * runs, and TargetVm connects on the debug port the app writes to a file. The test then follows
 * the event sets from before resume to the app's exit. kinds flattens the sets into their event
 * kinds in order, which the checks compare.
 */
package com.zalvolin.debug.server.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.Test;

public class TargetVmTest {

    private static List<Byte> kinds(List<EventSet> sets) {
        List<Byte> kinds = new ArrayList<>();
        for (EventSet set : sets) {
            for (EventSet.Event event : set.getEvents()) {
                kinds.add(event.kind);
            }
        }
        return kinds;
    }

    @Test(timeout = 30000)
    public void followsTheAppFromHandshakeToExit() throws Exception {
        File portFile = File.createTempFile("port", ".log");
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HooksApp.java",
                "-rvm:PrintDebugPort=" + portFile, "-rvm:EnableHooks", "-rvm:WaitForResume", "one", "two").start();
        // Polls until the app has written its port, since the file starts empty.
        while (portFile.length() == 0) {
            Thread.sleep(20);
        }
        // Only the port is given; every other argument is null.
        TargetVm vm = new TargetVm(null, null, null, null, null, null,
                Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()))), null);

        // Before resume: the main thread's attach and the main class's load, which has no JDWP event.
        while (vm.getEventSets().size() < 2) {
            vm.waitForEventSet(1000);
        }
        List<EventSet> sets = vm.getEventSets();
        assertEquals(List.of(EventSet.THREAD_START), kinds(sets));
        assertEquals(0, sets.get(1).getEvents().length);
        long mainThread = sets.get(0).getEvents()[0].thread;
        assertEquals(List.of(mainThread), vm.getThreads());
        // With no output on stdout after 300 ms, the app is taken to be still waiting for resume.
        Thread.sleep(300);
        assertEquals("the app waits for resume", 0, app.getInputStream().available());
        assertFalse(vm.isResumed());

        vm.resume();
        assertTrue(vm.isResumed());
        assertEquals("HooksApp main one two", new BufferedReader(new InputStreamReader(app.getInputStream())).readLine());
        while (!kinds(vm.getEventSets()).contains(EventSet.VM_DEATH)) {
            vm.waitForEventSet(1000);
        }
        // Before resume there was only the first THREAD_START; the rest arrive after resume in
        // this order.
        assertEquals(List.of(EventSet.THREAD_START, EventSet.THREAD_START, EventSet.THREAD_DEATH, EventSet.VM_DEATH),
                kinds(vm.getEventSets()));
        // After the app's exit the thread list still holds only the main thread's id.
        assertEquals(List.of(mainThread), vm.getThreads());
        // Resuming an app that has exited must fail with either of these exception types.
        try {
            vm.resume();
            fail("resumed an app that has exited");
        } catch (IOException | CompletionException expected) {
        }
        vm.close();
        app.waitFor();
    }
}
