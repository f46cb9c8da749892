/*
 * Shows employees as rows in a RecyclerView and opens TrainActivity for the employee whose Train
 * button is pressed. The adapter keeps the list it is given by reference, not a copy, so the owner
 * must call notifyDataSetChanged after changing that list. Each bound row shows the employee's
 * name and code and clears its status text.
 */
package com.velridex.paypeoplesface.Adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.velridex.paypeoplesface.Models.Employee
import com.velridex.paypeoplesface.R
import com.velridex.paypeoplesface.TrainActivity

import java.util.ArrayList

/**
 * mContext is what starts TrainActivity, so it must be able to start activities; ESSTraning passes
 * its hosting activity.
 */
class ESSList(private val employeeList: ArrayList<Employee>, private val mContext: Context) : RecyclerView.Adapter<ESSList.MyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ESSList.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.employee_list_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val employee = employeeList[position]


        holder.emp_name.text = employee.empName
        holder.emp_code.text = employee.ecode
        // Set on every bind so that a recycled row does not keep status text from the employee it
        // showed before.
        holder.status.text = ""


        holder.btnTrain.setOnClickListener(View.OnClickListener {
            val intent  = Intent(mContext, TrainActivity::class.java)
            val clickedEmployee = employeeList[position]
            // TrainActivity receives this employee under the keys emp_name, emp_code and emp_id.
            intent.putExtra("emp_name", clickedEmployee.empName)
            intent.putExtra("emp_code", clickedEmployee.ecode)
            intent.putExtra("emp_id", clickedEmployee.empid)
            mContext.startActivity(intent)

        })
    }

    override fun getItemCount(): Int {
        // Follows the shared list, so after the owner clears it and notifies, no rows are shown.
        return employeeList.size
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Holds the views of one employee_list_item row

        var emp_name: TextView = view.findViewById<View>(R.id.emp_name) as TextView

        var emp_code: TextView

        var status: TextView

        var btnTrain: Button


        /**
         * Each lookup casts with as, so a row layout missing one of these ids, or using another
         * view type, throws when the holder is created.
         */
        init {


            emp_code = view.findViewById<View>(R.id.emp_code) as TextView

            status = view.findViewById<View>(R.id.status) as TextView

            btnTrain = view.findViewById<View>(R.id.train) as Button

        }


    }


}
