// Stand-in for the camera maker's stream SDK: the constant interface the app's screens implement.
// The app names its own command numbers in IConstant, so this one is empty.
package com.jieli.lib.stream.util;

public interface ICommon {

}
