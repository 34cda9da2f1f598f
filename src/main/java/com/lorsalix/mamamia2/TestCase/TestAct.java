/*
 * An activity with no content of its own that hands its class name to BaseActivity.
 */
package com.lorsalix.mamamia2.TestCase;

import com.lorsalix.mamamia2.view.BaseActivity;

/**
 * Test entry, opened by EntranceAct only when the saved state holds action "test". An empty
 * screen.
 */
public class TestAct extends BaseActivity {

    public TestAct() {
        super(TestAct.class.getName());
    }
}
