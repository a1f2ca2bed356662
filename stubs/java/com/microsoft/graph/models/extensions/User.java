// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.models.extensions.User (Microsoft Graph SDK; sign-in services get a plain stand-in):
// the profile fields the code reads.
package com.microsoft.graph.models.extensions;

public class User {

    public String jobTitle;

    public String officeLocation;
}
