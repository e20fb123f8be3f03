// Stand-in for the store's in-app billing client: no store is reached from here.
package com.billing;

public interface OnConsumeFinishedListener {
}
