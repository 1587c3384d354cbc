/*
 * Plain holder for an account's eight text fields, each null until set. The example fills in the
 * name and password and hands the same object to register, login and update in turn, changing only
 * the password between calls.
 */
package main;

public class UserInfo {
    /**
     * Update finds the stored account by this name; AccountTest expects onError when no account
     * has it.
     */
    private String userName;

    private String passWord;

    private String gen;

    private String email;

    private String introduction;

    private String fakeName;

    private String phone;

    private String birth;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getgen() {
        return gen;
    }

    public void setgen(String gen) {
        this.gen = gen;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getFakeName() {
        return fakeName;
    }

    public void setFakeName(String fakeName) {
        this.fakeName = fakeName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }
}
