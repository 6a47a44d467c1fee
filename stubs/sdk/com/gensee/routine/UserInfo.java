// Stand-in for the Gensee live/VOD SDK (com.gensee.*), which no registry serves: members the app calls.
package com.gensee.routine;

/** A participant of a live room. */
public class UserInfo {
    private long id;
    private String name;
    private int role;
    private int clientType;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getRole() { return role; }
    public void setRole(int role) { this.role = role; }
    public void setClientType(int clientType) { this.clientType = clientType; }
}
