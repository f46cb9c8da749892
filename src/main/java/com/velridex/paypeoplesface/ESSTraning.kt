/*
 * Lets the user search the company's employees by typed text and lists the matches for face
 * enrollment. Typing schedules callnetwork after a pause. callnetwork builds a JSON body from the
 * saved token, empId and companyId plus the input, clears the list, shows a spinner and posts the
 * request. On a "success" reply it rebuilds employeeArrayList from the reply's employeeList and
 * notifies the ESSList adapter, which shares that list. Every success or failure callback hides
 * the spinner. onCreateView must run before callnetwork, because it sets sharedPreferences,
 * mAdapter and dialog.
 */
package com.velridex.paypeoplesface

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.loopj.android.http.JsonHttpResponseHandler
import com.velridex.paypeoplesface.Adapter.ESSList
import com.velridex.paypeoplesface.Constant.Constants
import com.velridex.paypeoplesface.Models.Employee

import cz.msebera.android.httpclient.Header

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 *
 */
class ESSTraning : Fragment() {

    private var sharedPreferences: SharedPreferences? = null
    /**
     * This same instance is handed to ESSList, so clearing or adding here changes what the adapter
     * shows once it is notified.
     */
    private val employeeArrayList = ArrayList<Employee>()
    private var mAdapter: ESSList? = null
    private var recyclerView: RecyclerView? = null
    /**
     * The dialog is made non-cancelable, so only stopAnim in the response callbacks dismisses it.
     */
    private var dialog: ACProgressFlower? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_esstraning, container, false)

        // This preferences file supplies the token, empId and companyId that callnetwork sends.
        sharedPreferences = activity!!.getSharedPreferences("velridex", Context.MODE_PRIVATE)

        activity!!.setTitle("Face Enrollment")
        val recyclerView = v.findViewById<View>(R.id.newRecycler) as RecyclerView

        mAdapter = ESSList(employeeArrayList, activity!!)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()

        recyclerView.adapter = mAdapter

        dialog = ACProgressFlower.Builder(activity)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .text("")
            .fadeColor(Color.DKGRAY).build()
        dialog?.setCancelable(false)

        // search is run 600 ms after the last keystroke
        val handler = Handler()
        // Captures the inflated root v, so callnetwork can read the EditText and later show toasts
        // through v.context.
        val runnable = Runnable {
            callnetwork(v)
        }

        val editText = v.findViewById<View>(R.id.editText) as EditText
        editText.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // For example, "a" typed at t posts a search for t+600. "b" typed at t+200 removes
                // that search and posts another, so only one search runs, at t+800, for "ab".
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 600)
            }

            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
        return v
    }

    internal fun startAnim() {
        dialog?.show()
    }

    internal fun stopAnim() {
        dialog?.hide()
    }

    /**
     * Returns 0 without touching the list or the network when the field is empty, and returns 1
     * once the request has been sent.
     */
    fun callnetwork(v: View):Int{
        val input = (v.findViewById<View>(R.id.editText) as EditText).text.toString()

        // An empty field leaves the previous results on screen.
        if(input.equals("")){
            return 0
        }

        val params = JSONObject()
        try {
            params.put("pagename", "employee_company")
            // If a key is absent, getString yields null, and org.json's put with a null value
            // leaves that key out of the body.
            params.put("token", sharedPreferences!!.getString("token", null))
            params.put("userId", sharedPreferences!!.getString("empId", null))
            params.put("companyId", sharedPreferences!!.getString("companyId", null))
            params.put("input", input)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Emptied before sending, so old rows disappear while the spinner shows.
        employeeArrayList.clear()
        mAdapter?.notifyDataSetChanged()

        startAnim()
        // The answer may come after this fragment has left its activity, as when the device turns:
        // its messages go through the context of the view it was asked from.
        AsyncHttpService.postHeader(activity, Constants.DOMAIN + "/postdataprocessing.php", params, object : JsonHttpResponseHandler() {
            // TargetApi only tells lint that KitKat APIs are allowed here; it has no effect at
            // runtime.
            @TargetApi(Build.VERSION_CODES.KITKAT)
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                try {
                    // Any resp other than exactly "success" shows a toast, and the list stays as
                    // it was cleared before the request.
                    if (!response!!.getString("resp").equals("success")) {
                        Toast.makeText(v.context, "Something went wrong!", Toast.LENGTH_LONG).show()
                    } else {
                        // Cleared again so that when requests overlap, a later response does not
                        // append to rows from an earlier one, nor leave them shown when it is empty.
                        employeeArrayList.clear()
                        mAdapter?.notifyDataSetChanged()
                        // getString also converts a nested array to its JSON text, so parsing
                        // again works whether the server sends an array or a JSON-encoded string.
                        val employeeList = response.getString("employeeList")
                        val employeeListArray = JSONArray(employeeList)
                        val arrayLength = employeeListArray.length()
                        for (j in 0 until arrayLength) {
                            val employeeInfo = employeeListArray.getJSONObject(j)
                            val employee = Employee()
                            // Each item needs empId, Ecode, empName and status. A missing key
                            // throws JSONException, which the catch below turns into a toast.
                            employee.empid = employeeInfo.getString("empId")
                            employee.ecode = employeeInfo.getString("Ecode")
                            employee.empName = employeeInfo.getString("empName")
                            employee.status = employeeInfo.getString("status")

                            employeeArrayList.add(employee)
                        }


                        // The adapter is notified again when at least one employee was parsed. With
                        // zero results, the clear above has already emptied the view.
                        if (employeeList != null) {
                            if (employeeArrayList.size != 0) {
                                mAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    // Reached on both branches, so the spinner is hidden whether the reply
                    // succeeded or not.
                    stopAnim()
                } catch (e: Exception) {
                    Toast.makeText(v.context, "Something went wrong!", Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                    stopAnim()
                }

            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                throwable: Throwable,
                errorResponse: JSONObject?
            ) {
                // This overload runs when the error body parses as JSON, and the next one when it
                // is plain text. Both hide the spinner, and the list stays empty from the clear
                // before the request.
                super.onFailure(statusCode, headers, throwable, errorResponse)
                stopAnim()
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                s: String?,
                throwable: Throwable
            ) {
                super.onFailure(statusCode, headers, s, throwable)
                stopAnim()
            }

        })

        return 1
    }


}
