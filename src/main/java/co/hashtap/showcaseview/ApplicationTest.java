/*
 * Instrumentation test case that builds the platform Application under test.
 */
package co.hashtap.showcaseview;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
