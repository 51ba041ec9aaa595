package io.r3al.ytkaraoke

/** Forwards a permission request to Activity.requestPermissions. */
object PermissionRequests {
    /**
     * The result arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    fun request(activity: MainActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
