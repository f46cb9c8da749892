/*
 * Shows attendance records as RecyclerView cards. Each row shows the punch type, status, tag,
 * timestamp, server message and a round thumbnail of the captured photo. The adapter keeps the
 * caller's list by reference, so the owner refreshes rows by changing that list and calling
 * notifyDataSetChanged. Tapping a row looks the record up again in the "serverData" JSON array of
 * the "velridex" preferences, matching on the datetime string. It opens FaceDetails only for
 * records whose status code is 2, 3, 5 or 9.
 */
package com.velridex.paypeoplesface.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velridex.paypeoplesface.FaceDetails;
import com.velridex.paypeoplesface.Models.Attendance;
import com.velridex.paypeoplesface.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.MyViewHolder> {
    private List<Attendance> attendanceList;
    private Context mContext;
    /**
     * Set by each view holder's constructor from mContext, not by the adapter's constructor. Every
     * holder writes the same preferences object into this one field.
     */
    SharedPreferences sharedPreferences;
    /**
     * An inner class, so it reads the adapter's mContext, sharedPreferences and attendanceList.
     * The adapter must therefore be built with a non-null context before any holder is created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView btntype;
        public TextView userid;
        public TextView status;
        public TextView datetime;
        public CardView cardView;
        public ImageView imgView;
        private final TextView msg;
        public ImageView lblCheck;

        public MyViewHolder(View view) {
            super(view);
            btntype = (TextView) view.findViewById(R.id.btntypeString);
            userid = (TextView) view.findViewById(R.id.userid);
            status = (TextView) view.findViewById(R.id.status);
            datetime = (TextView) view.findViewById(R.id.datetime);
            msg = (TextView) view.findViewById(R.id.msg);
            imgView = (ImageView)view.findViewById(R.id.imgView);
            cardView = (CardView) view.findViewById(R.id.attendance_card_view);

            sharedPreferences = mContext.getSharedPreferences("velridex", Context.MODE_PRIVATE);
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // The adapter position is read at tap time, so it reflects the list as last notified,
            // not as it was when the row was bound.
            int position = getAdapterPosition();
            String serverData = sharedPreferences.getString("serverData", null);
            try {
                JSONArray jsonarray = new JSONArray(serverData);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObject = jsonarray.getJSONObject(i);
                    Attendance attendance = attendanceList.get(position);
                    // The stored record is found by exact datetime string, not by position: the
                    // owner's list may be filtered and reordered, so adapter position 0 may be
                    // index 4 in serverData. Each matching element opens its own activity.
                    if(jsonObject.getString("datetime").equals(attendance.getDatetime())){
                        if(attendance.getStatusCode()!=null) {
                            if (attendance.getStatusCode().equals("2") || attendance.getStatusCode().equals("3") || attendance.getStatusCode().equals("5") || attendance.getStatusCode().equals("9")) {
                                Intent intent = new Intent(mContext, FaceDetails.class);
                                // Lets startActivity work even when mContext is not an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("attendance", attendance);
                                // Carries i, the index in serverData, not the adapter position.
                                intent.putExtra("position", i);
                                mContext.startActivity(intent);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A missing "serverData" preference throws a NullPointerException here, not a
                // JSONException: the tap then does nothing.
                e.printStackTrace();
            }
        }
        }

    public AttendanceAdapter(List<Attendance> attendanceList, Context mContext) {
        this.attendanceList = attendanceList;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attendance_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Attendance attendance = attendanceList.get(position);
        // getBtnType() must not be null, since equals is called on it. Any value other than the
        // three matched here, including an unknown one, shows "Time Out".
        if(attendance.getBtnType().equals("timein")) {
            holder.btntype.setText("Time In");
        }else if(attendance.getBtnType().equals("breakin")){
            holder.btntype.setText("Break In");
        }else if(attendance.getBtnType().equals("breakout")){
            holder.btntype.setText("Break Out");
        }else{
            holder.btntype.setText("Time Out");
        }
        holder.status.setText(attendance.getStatus());
        holder.userid.setText(attendance.getTag());
        holder.datetime.setText(attendance.getDatetime());
        // The empty string clears the previous row's message from a recycled holder.
        if(attendance.getResponse()!=null){
            holder.msg.setText(attendance.getResponse());
        }else{
            holder.msg.setText("");
        }
        try {
            // A null image path throws here. The catch below then shows the placeholder.
            File file = new File(attendance.getImageSrc());
            if(file.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of the width and height, so a 4000x3000 photo becomes a
                // 500x375 bitmap. That bitmap is then re-encoded as JPEG bytes for Glide to
                // circle-crop at 110x110.
                options.inSampleSize = 8;
                // decodeFile returns null for an unreadable image. The compress call then throws,
                // and the catch below shows the placeholder.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Glide.with(mContext).asBitmap()
                        .load(stream.toByteArray())
                        .apply(RequestOptions.circleCropTransform().override(110,110))
                        .into(holder.imgView);
            }else {
                Glide.with(mContext)
                        .load(R.drawable.user_vector)
                        .apply(RequestOptions.circleCropTransform().override(110,110))
                        .into(holder.imgView);
            }
        }catch (Exception e){
            e.printStackTrace();
            // A recycled holder must not keep the previous row's photo.
            Glide.with(mContext)
                    .load(R.drawable.user_vector)
                    .apply(RequestOptions.circleCropTransform().override(110,110))
                    .into(holder.imgView);
        }

    }

    @Override
    public int getItemCount() {
        // Reads the shared list live, so its size must match what the owner last announced with
        // notifyDataSetChanged.
        return attendanceList.size();
    }
}
