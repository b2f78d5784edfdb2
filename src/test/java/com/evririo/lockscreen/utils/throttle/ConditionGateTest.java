package com.evririo.lockscreen.utils.throttle;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionGateTest {

    @Test
    public void listenerFiresOnceWhenTheLastConditionIsMet() {
        ConditionGate.Condition first = new ConditionGate.Condition(false);
        ConditionGate.Condition second = new ConditionGate.Condition(false);
        AtomicInteger calls = new AtomicInteger();
        ConditionGate.ConditionListener listener = who -> calls.incrementAndGet();
        ConditionGate gate = new ConditionGate(listener, Arrays.asList(first, second));

        first.setSatisfied(true);
        assertEquals(0, calls.get());
        second.setSatisfied(true);
        assertEquals(1, calls.get());
        first.setSatisfied(true);
        assertEquals("one-shot listener", 1, calls.get());

        gate.addListener(listener);
        assertEquals("a listener added to a met gate is called at once", 2, calls.get());
    }
}
