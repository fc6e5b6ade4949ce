// Stand-in for Umeng's update listener interface (see UmengUpdateAgent).
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
