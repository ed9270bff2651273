// Stand-in for an interface internal to the Google Mobile Ads SDK (an ad service, not rebuilt
// here), under its shortened name: the type that com.google.android.gms.internal.ads.o00 implements.
package h2;

public interface b_2 {
}
