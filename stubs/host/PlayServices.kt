// Stand-in for the Play services service, a host these machines lack. A run installs the package
// through Robolectric's package manager and hands this binder over as the device would; it offers
// the features it was given, each at its version.
package host

import android.os.Binder
import com.google.android.gms.common.Feature
import ir.tapsell.plus.FeatureService

class PlayServicesService(private val offered: List<Feature>) : Binder(), FeatureService {
    override fun offers(features: Array<Feature>): Boolean = features.all { wanted ->
        offered.any { it.name == wanted.name && it.version >= wanted.version }
    }
}
