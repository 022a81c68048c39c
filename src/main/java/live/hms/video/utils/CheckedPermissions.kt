/*
 * Pairs a permission string with the HMSException linked to it.
 */
package live.hms.video.utils

import live.hms.video.error.HMSException

internal data class CheckedPermissions(val permission: String, val errorToThrow: HMSException)
