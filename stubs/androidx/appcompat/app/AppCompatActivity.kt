// Stand-in for androidx.appcompat's AppCompatActivity, which no registry reachable here serves.
// MainActivity calls only what the framework Activity already does, so this adds nothing to it.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
