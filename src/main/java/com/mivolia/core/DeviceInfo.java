package com.mivolia.core;

public class DeviceInfo {

    public String name;
    public String address;
    public String model;
    public String version;
    public String serial;
    public String label;

    public DeviceInfo(String name, String address, String model, String version, String serial, String label) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.version = version;
        this.serial = serial;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerial() {
        return serial;
    }

}
