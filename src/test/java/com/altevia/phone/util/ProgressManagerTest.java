package com.altevia.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProgressManagerTest {
    private final List<String> calls = new ArrayList<String>();
    private final ProgressManager manager = new ProgressManager() {
        @Override
        public void callBack(int step, String stepMsg, int stepProgress, int progress, String progressMsg) {
            calls.add(step + " " + stepMsg + " " + stepProgress + " " + progress + " " + progressMsg);
        }

        @Override
        public void exitWithError(Object error) {
        }
    };

    @Test
    public void eachStepMapsItsPercentOntoItsShareOfTheWhole() {
        manager.nextStep("unpack", 40);
        manager.set_progress(50, "half");
        assertEquals("0 unpack 50 20 half", calls.get(calls.size() - 1));

        manager.nextStep("flash", 100);
        assertEquals("1 flash 0 40 null", calls.get(calls.size() - 1));
        manager.setStepProgress(50);
        assertEquals(1, manager.getCurrentStep());
        assertEquals(70, manager.getCurrentProgress());
        assertEquals("flash", manager.getStepMsg());
        assertNull(manager.getStepProgressMsg());
        assertEquals(50, manager.getCurrentStepCell().getCurrentStepProgress());

        manager.exitStep();
        assertEquals("0 unpack 0 0 null", calls.get(calls.size() - 1));
        manager.setStepProgress(100);
        assertEquals(40, manager.getCurrentProgress());

        manager.exitStep();
        assertEquals(-1, manager.getCurrentStep());
        manager.nextStep("again", 50);
        assertEquals("0 again 0 0 null", calls.get(calls.size() - 1));
    }
}
