// Stand-in for me.relex.photodraweeview.OnPhotoTapListener (PhotoDraweeView library, not served on
// Maven Central). x and y are the tap position as fractions of the shown image.
package me.relex.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {

    void onPhotoTap(View view, float x, float y);
}
