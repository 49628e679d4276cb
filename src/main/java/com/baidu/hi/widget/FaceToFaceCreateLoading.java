package com.baidu.hi.widget;

// CORE-DATA skeleton
public class FaceToFaceCreateLoading extends android.view.View {

    public FaceToFaceCreateLoading(android.content.Context context) {
        super(context);
    }

    public FaceToFaceCreateLoading(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
