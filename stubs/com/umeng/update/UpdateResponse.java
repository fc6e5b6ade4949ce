// Stand-in for Umeng's update check result (see UmengUpdateAgent); with no update server there
// is never one to describe.
package com.umeng.update;

public class UpdateResponse {
}
