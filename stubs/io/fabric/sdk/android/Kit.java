// Stand-in for Fabric's Kit (vendor service not to be had here).
package io.fabric.sdk.android;

public abstract class Kit {
}
