/*
 * LitePal model row recording, per user id, whether that user is still on first use; the user id
 * column is unique and a new row starts with isFirst true.
 */
package com.zxy.studentapp.business.video;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class UserLoginBean extends DataSupport {

        @Column(unique = true)
        private String userid;

        /**
         * Changes reach the table only when save() is called on the row.
         */
        private boolean isFirst ;

        public UserLoginBean(String userid) {
                this.userid = userid;
                isFirst = true;
                    }

        public String getUserid() {
                return userid;
            }

        public void setUserid(String userid) {
                this.userid = userid;
            }

        public boolean isFirst() {
                return isFirst;
            }

        public void setFirst(boolean first) {
                isFirst = first;
            }
}
