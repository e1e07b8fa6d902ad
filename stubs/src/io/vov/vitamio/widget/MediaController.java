// Stand-in for Vitamio's MediaController: the platform MediaController.
package io.vov.vitamio.widget;

import android.app.Activity;
import android.content.Context;

public class MediaController extends android.widget.MediaController {
    public MediaController(Context context, Activity activity) {
        super(context);
    }
}
