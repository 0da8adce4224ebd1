/*
 * Handles an okhttputils comment-list request. parseNetworkResponse turns the OkHttp response into
 * its body string, and onResponse passes that string to handleResponse. handleResponse checks the
 * JSON status code, parses data.comments with Gson and reports either onListLoaded or onListError,
 * which subclasses implement.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.syvolin.mirrorlesscamera.share.fail
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Response
import org.json.JSONObject

abstract class CommentListCallback : Callback<String>() {
   override fun parseNetworkResponse(response: Response?): String {
      return readBody(response)
   }

   override fun onResponse(response: String?) {
      handleResponse(response)
   }

   open fun readBody(response: Response?): String {
      if (response == null) {
         fail("request comment list error")
      }

      // The !! throws if there is no body, and string() consumes it, so the body can be read only
      // once.
      return response.body()!!.string()
   }

   open fun handleResponse(s: String?) {
      // A null string returns silently, so neither onListLoaded nor onListError is called.
      s ?: return

      val jo = JSONObject(s)
      // optInt gives 0 when "code" is missing, so that case reaches onListError with code 0.
      val code = jo.optInt("code")
      if (code != 200 && code != 2000) {
         onListError(code, "request comment list error")
         return
      }

      val jp = JsonParser()
      val je = jp.parse(s)
      val responseJo = je.asJsonObject.getAsJsonObject("data")
      val commentsJa = responseJo.getAsJsonArray("comments")
      // The anonymous TypeToken subclass keeps the generic type List<CommentData> so Gson can
      // build typed elements.
      val listType = object : TypeToken<List<CommentData>>() {}
      val comments = Gson().fromJson<List<CommentData>>(commentsJa, listType.type)
      val total = responseJo.get("total").asInt
      onListLoaded(total, comments)
   }

   abstract fun onListError(code: Int, message: String)
   abstract fun onListLoaded(total: Int, comments: List<CommentData>)
}
