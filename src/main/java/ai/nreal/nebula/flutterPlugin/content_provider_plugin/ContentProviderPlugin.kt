/*
 * Bridges a Flutter method channel to the Android ContentResolver, answering the calls
 * updateContent, insertContent, deleteContent and getContent. Each call runs its resolver
 * operation on a background scheduler through an RxJava Observable and sends the reply to Dart on
 * the main thread. Values to insert or update pass through getContentValues, which keeps only the
 * keys that keyInTable finds in the projection map chosen from the URI text. Every subscription is
 * collected in compositeDisposable, and onDetachedFromEngine disposes it. onAttachedToEngine must
 * run before any call arrives, because it sets the context and registers this handler.
 */
package ai.nreal.nebula.flutterPlugin.content_provider_plugin

import ai.nreal.log.Log
import ai.nreal.nebula.flutterPlugin.shared_content.Blacklist
import ai.nreal.nebula.flutterPlugin.shared_content.Category
import ai.nreal.nebula.flutterPlugin.shared_content.NativeAppInfo
import ai.nreal.nebula.flutterPlugin.shared_content.Securelist
import ai.nreal.nebula.flutterPlugin.shared_content.Settings
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ContentProviderPlugin : MethodCallHandler, FlutterPlugin {
    var channel: MethodChannel? = null
    var applicationContext: Context? = null
    private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Holds every pending resolver subscription so they can all be cancelled together when the
     * engine detaches.
     */
    var compositeDisposable = CompositeDisposable()

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "updateContent" -> {
                val uri = call.argument<String>("uri")
                val where = call.argument<String>("where")
                // Update reads its arguments from "whereArgs", while delete reads them from
                // "selectionArgs". A Dart list arrives as a List.
                val whereArgs = call.argument<List<String>>("whereArgs")?.toTypedArray()

                // Update runs on a fresh thread from Schedulers.newThread(), while insert, delete
                // and query use the io scheduler. In RxJava 2 a null returned from the callable is
                // delivered as an error, so a missing context reaches the error branch.
                val observable = Observable.fromCallable {
                    applicationContext?.contentResolver?.update(
                        Uri.parse(uri),
                        getContentValues(call, uri),
                        where,
                        whereArgs
                    )
                }.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                val disposable = observable
                    .subscribe({
                        // Sends back the number of rows the resolver reports as updated.
                        result.success(it)
                    }, {
                        it.printStackTrace()
                        // Every branch reports failures the same way: code "1", the throwable's
                        // message, and empty details.
                        result.error("1", it.message, "")
                    })
                compositeDisposable.add(disposable)
            }

            "insertContent" -> {
                val uri = call.argument<String>("uri")
                val observable = Observable.fromCallable {
                    applicationContext?.contentResolver?.insert(
                        Uri.parse(uri),
                        getContentValues(call, uri)
                    )
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                val disposable = observable
                    .subscribe({
                        Log.d("TAG", "${call.method}reuslt: $it")
                        // The inserted row's Uri is sent back as a string. A null Uri from the
                        // resolver arrives as the text "null".
                        result.success("$it")
                    }, {
                        Log.d("TAG", "${call.method}error: $it")
                        it.printStackTrace()
                        result.error("1", it.message, "")
                    })
                compositeDisposable.add(disposable)
            }

            "deleteContent" -> {
                val uri = call.argument<String>("uri")
                val where = call.argument<String>("where")
                val selectionArgs = call.argument<List<String>>("selectionArgs")?.toTypedArray()
                val observable = Observable.fromCallable {
                    applicationContext?.contentResolver?.delete(
                        Uri.parse(uri),
                        where,
                        selectionArgs
                    )
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                val disposable = observable
                    .subscribe({
                        // Sends back the count of deleted rows.
                        result.success(it)
                    }, {
                        it.printStackTrace()
                        result.error("1", it.message, "")
                    })
                compositeDisposable.add(disposable)
            }

            "getContent" -> {
                // The whole argument map is read, but only "uri" is used. With no projection,
                // selection or sort order, the query returns every column of every row.
                val map = call.arguments as HashMap<String, String>
                // Kept outside the callable so both the success and the error handlers can close
                // the cursor.
                var query: Cursor? = null
                val observable = Observable.fromCallable {
                    query = applicationContext?.contentResolver?.query(
                        Uri.parse(map["uri"]), null, null,
                        null, null
                    )
                    return@fromCallable query
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                val disposable = observable
                    .subscribe({
                        // A null cursor makes the callable return null, which RxJava 2 routes to
                        // the error handler instead of this one.
                        it?.let {
                            val listRes = arrayListOf<HashMap<String, Any>>()
                            // An empty cursor fails moveToFirst, so Dart receives an empty list.
                            if (it.moveToFirst()) {
                                do {
                                    val mapTemp = HashMap<String, Any>()
                                    for (i in 0 until it.columnCount) {
                                        // FIELD_TYPE_NULL has no branch, so a null column is left
                                        // out of that row's map instead of appearing with a null
                                        // value.
                                        when (it.getType(i)) {
                                            Cursor.FIELD_TYPE_INTEGER -> {
                                                // An Int where the value fits, as before; a Long
                                                // keeps wider values whole.
                                                val number = it.getLong(i)
                                                // For example, 42 round-trips through Int unchanged
                                                // and is stored as Int 42. 5000000000 becomes a
                                                // different number after toInt(), so it stays a
                                                // Long.
                                                mapTemp[it.getColumnName(i)] =
                                                    if (number == number.toInt().toLong()) number.toInt() else number
                                            }

                                            // REAL columns are read with getFloat, so they reach
                                            // Dart as 32-bit float values.
                                            Cursor.FIELD_TYPE_FLOAT -> mapTemp[it.getColumnName(i)] =
                                                it.getFloat(i)

                                            Cursor.FIELD_TYPE_STRING ->
                                                mapTemp[it.getColumnName(i)] = it.getString(i)

                                            Cursor.FIELD_TYPE_BLOB ->
                                                mapTemp[it.getColumnName(i)] = it.getBlob(i)
                                        }
                                    }
                                    listRes.add(mapTemp)
                                } while (it.moveToNext())
                            }
                            result.success(listRes.toList())
                            // Closed only after the rows have been copied into plain maps, since
                            // the list no longer depends on the cursor.
                            query?.close()
                        }
                    }, {
                        it.printStackTrace()
                        result.error("1", it.message, "")
                        query?.close()
                    })
                compositeDisposable.add(disposable)
            }

            else -> result.notImplemented()
        }
    }

    private fun getContentValues(call: MethodCall, uri: String?): ContentValues {
        // Dart maps arrive as HashMap. A missing "contentValues" argument yields an empty
        // ContentValues.
        val valueMap = call.argument<HashMap<Any, Any>>("contentValues")
        val values = ContentValues()
        valueMap?.let {
            it.forEach { map: Map.Entry<Any, Any> ->
                val value = map.value
                // Keys that are not columns of the addressed table are dropped silently rather
                // than reported.
                if (keyInTable(map.key as String, uri)) {
                    // A value of any other type throws inside the Observable callable. That makes
                    // the whole call fail through result.error, and nothing is written.
                    when (value) {
                        is String -> values.put(map.key as String, value)
                        is Byte -> values.put(map.key as String, value)
                        is Short -> values.put(map.key as String, value)
                        is Int -> values.put(map.key as String, value)
                        is Long -> values.put(map.key as String, value)
                        is Float -> values.put(map.key as String, value)
                        is Double -> values.put(map.key as String, value)
                        is Boolean -> values.put(map.key as String, value)
                        is ByteArray -> values.put(map.key as String, value)
                        else -> throw IllegalArgumentException("unknown type")
                    }
                }
            }
        }
        return values
    }

    // Only keys that are columns of the table addressed by the URI are accepted.
    private fun keyInTable(key: String, uri: String?): Boolean {
        // The checks run in this order, so a URI whose text contains both "apps" and "settings" is
        // matched against the NativeAppInfo columns. A null uri throws here, which also surfaces
        // as result.error.
        if (uri!!.contains("apps")) {
            return NativeAppInfo.sProjectionMap.containsKey(key)
        } else if (uri.contains("blacklist")) {
            return Blacklist.sProjectionMap.containsKey(key)
        } else if (uri.contains("category")) {
            return Category.sProjectionMap.containsKey(key)
        } else if (uri.contains("securelist")) {
            return Securelist.sProjectionMap.containsKey(key)
        } else if (uri.contains("settings")) {
            return Settings.sProjectionMap.containsKey(key)
        }
        // A URI that matches none of the table names accepts no keys, so the insert or update
        // receives empty values.
        return false
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        // The Dart side must open a MethodChannel with this same name, "flutter_plugin".
        channel = MethodChannel(binding.binaryMessenger, "flutter_plugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        if (channel != null) {
            channel!!.setMethodCallHandler(null)
        }
        channel = null
        // Cancels resolver work that is still pending, so its result or error callbacks never run.
        // A disposed CompositeDisposable also disposes any subscription added to it later.
        compositeDisposable.dispose()
    }
}
