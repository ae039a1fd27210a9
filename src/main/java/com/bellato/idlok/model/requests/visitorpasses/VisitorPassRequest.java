package com.bellato.idlok.model.requests.visitorpasses;

import com.bellato.idlok.model.data.VisitorDoorObject;
import com.bellato.library.model.objects.AccountObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * What the visitor-pass pages gather before page 4 sends it as CreateUserAccount, GrantAccess2Visitor
 * and RegisterIdLokPass requests. It is never posted itself.
 */
public class VisitorPassRequest
{
    public AccountObject account;
    public ArrayList<VisitorDoorObject> doors = new ArrayList<>();
    public Date start;
    public Date end;
    public String firstName;
    public String lastName;
    public String company = "";
    public String phone;
    public String email;
    public String countryCode;
    public String dob;
    public String carPlateNumber;
}
