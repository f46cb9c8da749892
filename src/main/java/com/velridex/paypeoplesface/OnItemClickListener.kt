package com.velridex.paypeoplesface

import android.view.View

//almost same as a normal click listener but here we also give you 2 more things obviously the view which is clicked
//but also the position of the View in the List which plays a vital role
//Position is basically an integer, so you can think this as a much specialized form of the Click Listener

    interface OnItemClickListener {
        /**
         * position is the index of the clicked row in the list, and view is the clicked view.
         */
        fun onItemClicked(position: Int, view: View)
    }
