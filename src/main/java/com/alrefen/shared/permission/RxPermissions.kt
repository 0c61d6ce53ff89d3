/*
 * Turns the fragment-based runtime permission dialog into RxJava streams. request checks the
 * permissions when it is subscribed to, and only when some are missing does it attach a headless
 * fragment to the activity and wait for that fragment's result callback. The fragment pushes each
 * answer through a subject to the waiting stream.
 */
package com.alrefen.shared.permission

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.subjects.PublishSubject

/**
 * Runtime permissions as streams. [request] emits true once every permission is granted (at once
 * when they already are, else after the system dialog answers), false when any is refused.
 */
class RxPermissions(private val activity: FragmentActivity) {

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * defer runs the check at subscription time, so an Observable that is kept and subscribed to
     * again looks at the current grants each time.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (permissions.all { isGranted(it) }) {
            Observable.just(true)
        } else {
            // An empty answer gives false, since all on an empty list would be true.
            requestFragment().request(arrayOf(*permissions))
                .map { results -> results.isNotEmpty() && results.all { it.isGranted } }
        }
    }

    /** Asks for the permissions each time the upstream emits, and passes on the answer. */
    fun <T> ensure(vararg permissions: String): ObservableTransformer<T, Boolean> =
        ObservableTransformer { upstream -> upstream.flatMap { request(*permissions) } }

    private fun requestFragment(): PermissionsFragment {
        val fragmentManager = activity.supportFragmentManager
        val existing = fragmentManager.findFragmentByTag(TAG) as PermissionsFragment?
        if (existing != null) return existing
        val fragment = PermissionsFragment()
        // commitNow attaches the fragment before it returns, so requestPermissions, which needs an
        // attached fragment, can be called right away.
        fragmentManager.beginTransaction().add(fragment, TAG).commitNow()
        return fragment
    }

    /** Headless fragment that receives the answer of the system permission dialog. */
    class PermissionsFragment : Fragment() {
        private val results = PublishSubject.create<List<Permission>>()

        // The answer may come at once (while asking), so listen first, then ask.
        fun request(permissions: Array<String>): Observable<List<Permission>> =
            results.take(1).mergeWith(Completable.fromAction { requestPermissions(permissions, REQUEST_CODE) })

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Answers to dialogs started with any other request code are ignored.
            if (requestCode != REQUEST_CODE) return
            // Through getOrNull, a name with no grant result counts as refused.
            results.onNext(permissions.mapIndexed { i, name ->
                Permission(name, grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED,
                    shouldShowRequestPermissionRationale(name))
            })
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        /**
         * Matched in onRequestPermissionsResult to pick out the answers to requests made here.
         */
        const val REQUEST_CODE = 42
    }
}
