/*
 * The Shizuku user service that runs the Android/data server in Shizuku's process. Shizuku creates
 * it; RootAccessManager talks to it through its binder: `start` runs the server command with its
 * environment, `describe` waits for the server to end and says how it ended.
 */
package sellelia.halleluja.design

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

class DataService : Binder() {

    private var process: Process? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            START -> {
                val command = data.createStringArrayList()!!
                val names = data.createStringArrayList()!!
                val values = data.createStringArrayList()!!
                val builder = ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                names.indices.forEach { builder.environment()[names[it]] = values[it] }
                process = builder.start()
            }
            DESCRIBE -> reply?.writeString("the server exited with code " + process!!.waitFor())
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }

    companion object {
        private const val START = FIRST_CALL_TRANSACTION
        private const val DESCRIBE = FIRST_CALL_TRANSACTION + 1

        fun start(binder: IBinder, command: List<String>, env: Map<String, String>) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeStringList(command)
                data.writeStringList(env.keys.toList())
                data.writeStringList(env.values.toList())
                binder.transact(START, data, reply, 0)
            } finally {
                data.recycle()
                reply.recycle()
            }
        }

        fun describe(binder: IBinder): String {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                binder.transact(DESCRIBE, data, reply, 0)
                return reply.readString() ?: ""
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }
}
