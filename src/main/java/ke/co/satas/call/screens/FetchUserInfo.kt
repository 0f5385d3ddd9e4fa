package ke.co.satas.call.screens

import kotlinx.coroutines.flow.first
import ke.co.satas.call.data.DataStoreManager
import ke.co.satas.call.data.UserInfo

// Fetch the stored user info
suspend fun fetchUserInfo(dsm: DataStoreManager): UserInfo? {
    // Suspends until the flow first emits, and throws if it completes empty.
    return dsm.userInfo.first()  // extract first UserInfo
}
