package com.facebook.ads.a;

import android.view.View;

import com.facebook.ads.d_2;
import com.facebook.ads.internal.b.ah;

/**
 * Every callback takes the ah instance first; overloads of a differ only by trailing argument.
 */
public interface a_2
{

    void a(final ah data);


    void a(final ah data, final View view);

    void a(final ah data, final d_2 error);

    void b(final ah data);

    void c(final ah data);

    void d(final ah data);
}
