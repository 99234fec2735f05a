/*
 * Stand-in for the game's own activity, which the manifest's next_activity names:
 * SubscriptionUnityActivity starts it once the gate passes.
 */
package com.example.game;

import android.app.Activity;

public class GameActivity extends Activity {
}
