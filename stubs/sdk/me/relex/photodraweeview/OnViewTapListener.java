// Stand-in for me.relex.photodraweeview.OnViewTapListener (PhotoDraweeView library, not served on
// Maven Central). x and y are view coordinates.
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}
