package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat-v7's AppCompatActivity, whose superclasses need android.arch.lifecycle,
 * which no registry here serves. Every member that MainActivity calls on it comes from Activity.
 */
public class AppCompatActivity extends Activity {
}
