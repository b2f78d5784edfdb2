package com.evririo.lockscreen.utils.permissions;

import static com.evririo.lockscreen.utils.permissions.PermissionPluginState.PERMISSION_CHECKED_AFTER_USER_RESPONSE;
import static com.evririo.lockscreen.utils.permissions.PermissionPluginState.PERMISSION_CHECKED_BEFORE_USER_RESPONSE;
import static com.evririo.lockscreen.utils.permissions.PermissionPluginState.PERMISSION_NEVER_CHECKED;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PermissionPluginStateTest {

    @Test
    public void aPluginAsksOnEveryOtherExpand() {
        PermissionPluginState state = PERMISSION_NEVER_CHECKED;

        state = state.nextStateOnExpand();
        assertEquals("first expand asks", PERMISSION_NEVER_CHECKED, state);
        state = state.nextStateOnCollapse();
        assertEquals(PERMISSION_CHECKED_BEFORE_USER_RESPONSE, state);

        state = state.nextStateOnExpand();
        assertEquals("the expand after an ask does not ask", PERMISSION_CHECKED_AFTER_USER_RESPONSE, state);
        state = state.nextStateOnCollapse();
        assertEquals("and the collapse after it allows asking again", PERMISSION_NEVER_CHECKED, state);
    }
}
