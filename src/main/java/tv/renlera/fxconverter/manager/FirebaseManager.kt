/*
 * Reads the version, adset and inters nodes of the Firebase Realtime Database for a short window
 * and hands each decoded model to its optional callback. subscribe puts the database online,
 * attaches this one listener to all three references and starts a three-second RxJava timer.
 * unsubscribe is called by that timer or directly; it takes the database offline and detaches
 * everything. Because one listener serves all three nodes, onDataChange tells them apart by the
 * snapshot key.
 */
package tv.renlera.fxconverter.manager

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import tv.renlera.fxconverter.log.Logger
import tv.renlera.fxconverter.model.AdSetModel
import tv.renlera.fxconverter.model.IntersAdModel
import tv.renlera.fxconverter.model.VersionModel

class FirebaseManager(
    private val versionCallback: ((VersionModel) -> Unit)?,
    private val adSetCallback: ((AdSetModel) -> Unit)?,
    private val intersCallback: ((IntersAdModel) -> Unit)?) : ValueEventListener {

    private var versionRef: DatabaseReference?         = null
    private var adSetRef: DatabaseReference?           = null
    private var intersRef: DatabaseReference?          = null
    private var timerSubscription: Subscription?       = null

    companion object

    /**
     * Calling this again before the timer fires drops the old timer, so the three-second window
     * starts over.
     */
    fun subscribe() {
        Logger.logDebug("FirebaseManager", "subscribe")
        val database = FirebaseDatabase.getInstance()
        database.goOnline()

        versionRef = database.getReference("version")
        versionRef?.addValueEventListener(this)

        adSetRef = database.getReference("adset")
        adSetRef?.addValueEventListener(this)

        intersRef = database.getReference("inters")
        intersRef?.addValueEventListener(this)

        // Detach the listeners automatically after 3 seconds
        timerSubscription?.unsubscribe()
        // Only data that arrives within 3000 ms reaches the callbacks, and later changes are not
        // seen until subscribe runs again. RxJava's timer emits on its computation scheduler by
        // default, so unsubscribe runs off the calling thread.
        timerSubscription = Observable.timer(3000, TimeUnit.MILLISECONDS)
            .subscribe {
                unsubscribe()
            }
    }

    /**
     * A second call changes nothing more, because the references are already null and the
     * null-safe calls skip them.
     */
    fun unsubscribe() {
        Logger.logDebug("FirebaseManager", "unsubscribe")
        timerSubscription?.unsubscribe()

        val database = FirebaseDatabase.getInstance()
        database.goOffline()

        versionRef?.removeEventListener(this)
        versionRef = null
        adSetRef?.removeEventListener(this)
        adSetRef = null
        intersRef?.removeEventListener(this)
        intersRef = null
    }

    /**
     * A cancelled read is only logged, and no callback is told about it.
     */
    override fun onCancelled(error: DatabaseError) {
        Logger.logDebug("FirebaseManager", "onCancelled")
    }

    /**
     * Missing nodes are ignored. Any exception from decoding or from a callback is logged instead
     * of thrown, so each delivery fails on its own.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        try {
            if (!snapshot.exists()) {
                return
            }

            // The keys match the reference names used in subscribe, and any other key falls
            // through with nothing done.
            if (snapshot.key == "version") {
                val model = snapshot.getValue(VersionModel::class.java)
                if (model != null) {
                    versionCallback?.invoke(model)
                }
            } else if(snapshot.key == "adset") {
                val model = snapshot.getValue(AdSetModel::class.java)
                if (model != null) {
                    adSetCallback?.invoke(model)
                }
            } else if(snapshot.key == "inters") {
                val model = snapshot.getValue(IntersAdModel::class.java)
                if (model != null) {
                    intersCallback?.invoke(model)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }
}
