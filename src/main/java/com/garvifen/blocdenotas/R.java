package com.garvifen.blocdenotas;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int purple_500 = 2131034873;
        public static int purple_700 = 2131034874;
        public static int purple_900 = 2131034875;
        public static int teal_200 = 2131034888;
        public static int teal_700 = 2131034889;
        public static int white = 2131034892;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {}
    }

    public static final class id {
        public static int action_delete_selected = 2131230780;
        public static int action_share_selected = 2131230788;
        public static int buttonDelete = 2131230820;
        public static int buttonSave = 2131230822;
        public static int buttonShare = 2131230823;
        public static int cardView = 2131230827;
        public static int checkBoxSelection = 2131230837;
        public static int editContent = 2131230898;
        public static int editTitle = 2131230899;
        public static int fabAddNote = 2131230912;
        public static int recyclerViewNotes = 2131231091;
        public static int recyclerViewTrash = 2131231092;
        public static int textContent = 2131231178;
        public static int textDate = 2131231179;
        public static int textEmptyState = 2131231180;
        public static int textEmptyTrash = 2131231181;
        public static int textFooter = 2131231183;
        public static int textTitle = 2131231187;
        public static int toolbar = 2131231203;

        private id() {}
    }

    public static final class layout {
        public static int activity_edit_note = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_trash = 2131427358;
        public static int item_note = 2131427377;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main_selection = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int add_note = 2131755035;
        public static int app_name = 2131755037;
        public static int cancel = 2131755052;
        public static int delete = 2131755057;
        public static int delete_note_message = 2131755058;
        public static int delete_note_title = 2131755059;
        public static int delete_permanently = 2131755060;
        public static int delete_permanently_message = 2131755061;
        public static int delete_permanently_title = 2131755062;
        public static int empty_state = 2131755063;
        public static int empty_trash_state = 2131755064;
        public static int footer_author = 2131755070;
        public static int go_to_trash = 2131755071;
        public static int no_title = 2131755175;
        public static int note_content_hint = 2131755176;
        public static int note_title_hint = 2131755177;
        public static int permission_denied_toast = 2131755183;
        public static int permission_deny = 2131755184;
        public static int permission_grant = 2131755185;
        public static int permission_manage_storage_message = 2131755186;
        public static int permission_manage_storage_title = 2131755187;
        public static int restore = 2131755188;
        public static int save = 2131755189;
        public static int share_note = 2131755194;
        public static int trash_title = 2131755198;
        public static int untitled = 2131755199;

        private string() {}
    }

    public static final class style {
        public static int Theme_BlocDeNotas = 2131821089;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }
}
