/*
 * Shows a spinner of projects read from the stored "projectList" JSON. When a project is picked,
 * it posts a request for that project's employees and lists them in a RecyclerView. onCreateView
 * builds the project list, the adapter over employeeArrayList and a progress dialog the user
 * cannot cancel. The spinner listener turns the chosen name into an id through getProjectId, shows
 * the dialog and calls fetchUsers. The response handlers refill employeeArrayList, notify the
 * adapter and close the dialog on each of their paths.
 */
package com.velridex.paypeoplesface.Fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.velridex.paypeoplesface.Adapter.EmployeeAdapter;
import com.velridex.paypeoplesface.AsyncHttpService;
import com.velridex.paypeoplesface.Constant.Constants;
import com.velridex.paypeoplesface.Models.Employee;
import com.velridex.paypeoplesface.Models.Projects;
import com.velridex.paypeoplesface.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingFragment extends Fragment {

    /**
     * The "velridex" preferences. They supply the project list and the token, empId and companyId
     * sent with each request. They are set in onCreateView, so fetchUsers depends on that having
     * run.
     */
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private EmployeeAdapter mAdapter;
    /**
     * Built at the end of onCreateView. A spinner selection shows it, and the fetchUsers response
     * handlers hide it.
     */
    private ACProgressFlower dialog;
    /**
     * The list given to EmployeeAdapter. fetchUsers clears and refills this same instance instead
     * of replacing it.
     */
    private ArrayList<Employee> employeeArrayList;
    /**
     * Id and name pairs in the stored order, without the "Select Project" placeholder.
     * getProjectId searches this list.
     */
    private ArrayList<Projects> projectsArrayList;
    private MaterialSpinner spinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.training_fragment, container,false);

        projectsArrayList = new ArrayList<>();
        sharedPreferences = getActivity().getSharedPreferences("velridex", Context.MODE_PRIVATE);

        JSONObject jdata = new JSONObject();
        try {

            jdata.put("pagename", "mobile_project");
            jdata.put("token", sharedPreferences.getString("token", null));
            jdata.put("userId", sharedPreferences.getString("empId", null));
            jdata.put("companyId", sharedPreferences.getString("companyId", null));

        } catch (Exception e) {
            e.printStackTrace();
        }



        spinner = (MaterialSpinner) v.findViewById(R.id.spinner);

        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

                // item is the displayed project name. The "Select Project" placeholder matches no
                // project, so getProjectId returns "-1" and no request is sent.
                String projectId = getProjectId(item);
                Snackbar.make(view, "Selected " + item, Snackbar.LENGTH_LONG).show();
                if(!projectId.equals("-1")){
                    // The dialog goes up before the request. Only the handlers inside fetchUsers
                    // take it down again.
                    startAnim();
                    fetchUsers(projectId);
                }else{
                    Snackbar.make(view, "Please select project", Snackbar.LENGTH_LONG).show();
                }
            }
        });




        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        employeeArrayList = new ArrayList<>();

        // The adapter starts over an empty list, so no employees appear until a project is chosen.
        mAdapter = new EmployeeAdapter(employeeArrayList, getActivity());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        try {

            ArrayList<String> project_list = new ArrayList<>();

            // Each stored entry must have "projectid" and "projectname". A parse error or a
            // missing key jumps to the catch before setItems, so the spinner gets no items.
            // Projects parsed before the error stay in projectsArrayList.
            String projectList_str = sharedPreferences.getString("projectList", null);

            JSONArray jsonArray = new JSONArray(projectList_str);

            // Position 0 is the placeholder, so spinner positions are one ahead of
            // projectsArrayList indices. This is why getProjectId matches by name, not by position.
            project_list.add("Select Project");

            // Example: a stored array of two projects A and B gives spinner items "Select
            // Project", A, B and a projectsArrayList of A, B. Picking B at position 2 passes the
            // name B to getProjectId, which finds its id at index 1.
            for (int i=0; i< jsonArray.length(); i++){

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Projects projects = new Projects();
                projects.setProject_id(jsonObject.getString("projectid"));
                projects.setProject_name(jsonObject.getString("projectname"));
                projectsArrayList.add(projects);
                project_list.add(jsonObject.getString("projectname"));
            }

            spinner.setItems(project_list);



        }catch (Exception e){
            e.printStackTrace();
        }


        dialog = new ACProgressFlower.Builder(getActivity())
                .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                .themeColor(Color.WHITE)
                .text("")
                .fadeColor(Color.DKGRAY).build();

        // Not cancelable, so the user cannot close the dialog. It stays up until stopAnim is
        // called from a response handler.
        dialog.setCancelable(false);

        return v;
    }


    /**
     * Posts the "employee_project" page request with the stored credentials and the given project
     * id, and handles the answer asynchronously. Callers show the dialog first, because every
     * success and failure path ends in stopAnim.
     */
    public void fetchUsers(String project_id){

        JSONObject jdata = new JSONObject();
        try {

            jdata.put("pagename", "employee_project");
            jdata.put("token", sharedPreferences.getString("token", null));
            jdata.put("userId", sharedPreferences.getString("empId", null));
            jdata.put("companyId", sharedPreferences.getString("companyId", null));
            jdata.put("projectId", project_id);

        } catch (Exception e) {
            e.printStackTrace();
        }


        String URL = Constants.DOMAIN + "/postdataprocessing.php";

        // The answer may come after this fragment has left its activity, as when the device turns:
        // its messages go through the activity it was asked from.
        final Context context = getActivity();
        AsyncHttpService.postHeader(context, URL, jdata, new JsonHttpResponseHandler() {

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
                try {
                    // Only a "resp" of exactly "success" replaces the list. Any other value shows
                    // a toast and leaves the employees of the earlier project on screen.
                    String status = resp.getString("resp");
                    if(status.equals("success")){

                        //add employee items
                        String empList = resp.getString("employeeList");

                        // "employeeList" is read as a string and then parsed. Each entry needs
                        // "empid", "Ecode", "empName" and "status", or getString throws into the
                        // catch below.
                        JSONArray empListArray = new JSONArray(empList);

                        // The employees of the project picked before make way for these.
                        employeeArrayList.clear();
                        mAdapter.notifyDataSetChanged();
                        for(int i=0; i<empListArray.length(); i++){
                            JSONObject jsonObject = empListArray.getJSONObject(i);

                            Employee employee = new Employee();
                            employee.setEmpid(jsonObject.getString("empid"));
                            employee.setEcode(jsonObject.getString("Ecode"));
                            employee.setEmpName(jsonObject.getString("empName"));
                            employee.setStatus(jsonObject.getString("status"));

                            employeeArrayList.add(employee);
                        }

                        // When the list is empty, the clear above was the last change notified.
                        if(empList != null && employeeArrayList.size() != 0) {
                            mAdapter.notifyDataSetChanged();
                        }

                    }else{
                        Toast.makeText(context, "Something went wrong!", Toast.LENGTH_LONG).show();
                    }

                    stopAnim();

                } catch (Exception e) {
                    // A missing key or a malformed entry ends here. Entries parsed before the
                    // failure stay in the list, and the adapter is told of them.
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(context, "Something went wrong!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    stopAnim();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                stopAnim();

                // errorResponse is the parsed JSON error body. When there is none, string
                // concatenation shows it as the text null.
                Toast.makeText(context, "Reponse Error" + errorResponse, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Called instead of the overload above when the error body is not JSON. The dialog
                // is closed in the same way.
                super.onFailure(statusCode, headers, responseString, throwable);
                stopAnim();

                Toast.makeText(context, "Reponse Error" + responseString, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Linear search by exact, case-sensitive name. The first match wins, so two projects with the
     * same name always resolve to the id of the earlier one. "-1" is returned when nothing
     * matches.
     */
    public String getProjectId(String projectName){

        for(int i=0;i <projectsArrayList.size(); i++){

            Projects projects = projectsArrayList.get(i);

            if(projectName.equals(projects.getProject_name())){
                return  projects.getProject_id();
            }
        }


        return "-1";
    }

    void startAnim(){
        dialog.show();

    }

    void stopAnim(){
        // hide keeps the dialog instance, so the next startAnim can show the same dialog again.
        dialog.hide();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity title is set again each time this view is created.
        getActivity().setTitle("Workforce Training");
    }

}
