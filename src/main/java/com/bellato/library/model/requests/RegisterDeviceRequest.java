/*
 * Registers the device: credentials plus device name, type, push id and public key go to the
 * RegisterDevice path.
 */
package com.bellato.library.model.requests;

import android.os.Build;
import android.util.JsonWriter;

import java.io.IOException;

public class RegisterDeviceRequest extends AuthBaseRequest
{
    public String DevicePushId;
    public String DevicePublicKey;
    /**
     * Private with no setter here, so DeviceType is sent as 0; DeviceName defaults to the
     * platform's device name.
     */
    private int DeviceType = 0;
    public String DeviceName = Build.DEVICE;

    @Override
    public String getURL()
    {
        return "/RegisterDevice";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);
        writer.name("DeviceName").value(DeviceName);
        writer.name("DeviceType").value(DeviceType);
        writer.name("DevicePushId").value(DevicePushId);
        writer.name("DevicePublicKey").value(DevicePublicKey);
    }
}
