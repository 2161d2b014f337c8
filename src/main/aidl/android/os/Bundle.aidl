// The framework's declaration of Bundle as a parcelable, which the billing interface passes (as the SDK's framework.aidl gives it).
package android.os;

parcelable Bundle;
