/*
 * Lists employees with their name, code and a trained flag, and gives each row a button that opens
 * TrainActivity for that employee. The list is kept by reference from the caller.
 */
package com.velridex.paypeoplesface.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velridex.paypeoplesface.Models.Employee;
import com.velridex.paypeoplesface.R;
import com.velridex.paypeoplesface.TrainActivity;

import java.util.List;

public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.MyViewHolder> {
    private List<Employee> employeeList;
    private Context mContext;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView emp_name;
        public TextView emp_code;
        public TextView status;
        public Button btnTrain;

        public MyViewHolder(View view) {
            super(view);
            emp_name = (TextView) view.findViewById(R.id.emp_name);
            emp_code = (TextView) view.findViewById(R.id.emp_code);
            status = (TextView) view.findViewById(R.id.status);
            btnTrain = (Button) view.findViewById(R.id.train);
        }
    }

    public EmployeeAdapter(List<Employee> employeeList, Context mContext) {
        this.employeeList = employeeList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.employee_list_item, parent, false);
        return new EmployeeAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EmployeeAdapter.MyViewHolder holder, final int position) {
        Employee employee = employeeList.get(position);
        holder.emp_name.setText(employee.getEmpName());
        holder.emp_code.setText(employee.getEcode());
        // Only a status of exactly "1" counts as trained; any other value shows "Not Trained", and
        // a null status throws. The leading spaces are part of the shown text.
        holder.status.setText(employee.getStatus().equals("1") ? "      Trained":"      Not Trained");
        // A fresh listener is made on each bind and replaces the one a recycled button held. A tap
        // therefore always uses the position from the row's latest bind.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, TrainActivity.class);
                // The employee is read from the list when the button is tapped, at the bound
                // position. Its name, code and id go out as the "emp_name", "emp_code" and
                // "emp_id" extras.
                Employee employee = employeeList.get(position);
                intent.putExtra("emp_name", employee.getEmpName());
                intent.putExtra("emp_code", employee.getEcode());
                intent.putExtra("emp_id", employee.getEmpid());
                mContext.startActivity(intent);
            }
        };

        holder.btnTrain.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        return employeeList.size();
    }

}
