// Stand-in for DCloud's uni-app runtime (io.dcloud.uts.UTSError), written from the callers.
package io.dcloud.uts

class UTSError(message: String) : Exception(message)
