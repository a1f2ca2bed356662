package com.belsaro.mupdf;

public final class R {
    private R() {}

    public static final class animator {
        public static final int info=0x7f020009;
        private animator() {}

    }

    public static final class color {
        public static final int busy_indicator=0x7f060054;
        public static final int button_normal=0x7f060058;
        public static final int button_pressed=0x7f060059;
        public static final int canvas=0x7f060060;
        public static final int page_indicator=0x7f060178;
        public static final int seek_progress=0x7f06019b;
        public static final int seek_thumb=0x7f06019c;
        public static final int text_border_focused=0x7f0601f6;
        public static final int text_border_normal=0x7f0601f7;
        public static final int text_border_pressed=0x7f0601f8;
        public static final int text_normal=0x7f0601f9;
        public static final int text_pressed=0x7f0601fa;
        public static final int toolbar=0x7f0601fc;
        private color() {}

    }

    public static final class drawable {
        public static final int busy=0x7f0800cf;
        public static final int button=0x7f0800d0;
        public static final int darkdenim3=0x7f08011e;
        public static final int ic_annot=0x7f080158;
        public static final int ic_annotation=0x7f080159;
        public static final int ic_arrow_left=0x7f08018a;
        public static final int ic_arrow_right=0x7f080190;
        public static final int ic_arrow_up=0x7f080191;
        public static final int ic_cancel=0x7f08019d;
        public static final int ic_check=0x7f08019f;
        public static final int ic_clipboard=0x7f0801a8;
        public static final int ic_dir=0x7f0801b8;
        public static final int ic_doc=0x7f0801b9;
        public static final int ic_highlight=0x7f0801d3;
        public static final int ic_link=0x7f0801dd;
        public static final int ic_list=0x7f0801e0;
        public static final int ic_magnifying_glass=0x7f0801e4;
        public static final int ic_more=0x7f0801f3;
        public static final int ic_pen=0x7f08020d;
        public static final int ic_print=0x7f080212;
        public static final int ic_reflow=0x7f080218;
        public static final int ic_select=0x7f080221;
        public static final int ic_strike=0x7f080233;
        public static final int ic_trash=0x7f080238;
        public static final int ic_underline=0x7f080239;
        public static final int ic_updir=0x7f08023c;
        public static final int icon=0x7f08024b;
        public static final int page_num=0x7f0802bb;
        public static final int search=0x7f0802e8;
        public static final int seek_progress=0x7f0802ed;
        public static final int seek_thumb=0x7f0802ee;
        public static final int tiled_background=0x7f080351;
        private drawable() {}

    }

    public static final class id {
        public static final int acceptButton=0x7f090016;
        public static final int annotType=0x7f09008e;
        public static final int cancelAcceptButton=0x7f09012d;
        public static final int cancelAnnotButton=0x7f09012e;
        public static final int cancelDeleteButton=0x7f09012f;
        public static final int cancelMoreButton=0x7f090130;
        public static final int cancelSearch=0x7f090131;
        public static final int copyTextButton=0x7f090204;
        public static final int deleteButton=0x7f09023d;
        public static final int deleteLabel=0x7f09023e;
        public static final int docNameText=0x7f090270;
        public static final int editAnnotButton=0x7f09028c;
        public static final int highlightButton=0x7f09032e;
        public static final int icon=0x7f09033a;
        public static final int info=0x7f090363;
        public static final int inkButton=0x7f090364;
        public static final int linkButton=0x7f0903ce;
        public static final int lowerButtons=0x7f090413;
        public static final int moreButton=0x7f090476;
        public static final int name=0x7f090495;
        public static final int outlineButton=0x7f0904dc;
        public static final int page=0x7f0904e4;
        public static final int pageNumber=0x7f0904e6;
        public static final int pageSlider=0x7f0904e9;
        public static final int printButton=0x7f09053c;
        public static final int reflowButton=0x7f0905d4;
        public static final int searchBack=0x7f090613;
        public static final int searchButton=0x7f090614;
        public static final int searchForward=0x7f090615;
        public static final int searchText=0x7f090616;
        public static final int strikeOutButton=0x7f09067f;
        public static final int switcher=0x7f09069b;
        public static final int title=0x7f0906ea;
        public static final int topBar0Main=0x7f090739;
        public static final int topBar1Search=0x7f09073a;
        public static final int topBar2Annot=0x7f09073b;
        public static final int topBar3Delete=0x7f09073c;
        public static final int topBar4More=0x7f09073d;
        public static final int topBar5Accept=0x7f09073e;
        public static final int underlineButton=0x7f0907b2;
        public static final int webview=0x7f0907d3;
        private id() {}

    }

    public static final class layout {
        public static final int buttons=0x7f0c0030;
        public static final int main=0x7f0c00ef;
        public static final int outline_entry=0x7f0c0149;
        public static final int picker_entry=0x7f0c016b;
        public static final int print_dialog=0x7f0c0175;
        public static final int textentry=0x7f0c01d3;
        private layout() {}

    }

    public static final class string {
        public static final int accept=0x7f100027;
        public static final int app_name=0x7f1000b8;
        public static final int cancel=0x7f1000e3;
        public static final int cannot_open_buffer=0x7f1000e4;
        public static final int cannot_open_document=0x7f1000e5;
        public static final int cannot_open_document_Reason=0x7f1000e6;
        public static final int cannot_open_file_Path=0x7f1000e7;
        public static final int choose_value=0x7f1000f6;
        public static final int copied_to_clipboard=0x7f10016a;
        public static final int copy=0x7f10016b;
        public static final int copy_text=0x7f10016c;
        public static final int copy_text_to_the_clipboard=0x7f10016d;
        public static final int delete=0x7f100182;
        public static final int dismiss=0x7f1001dd;
        public static final int document_has_changes_save_them_=0x7f1001ef;
        public static final int draw_annotation=0x7f100202;
        public static final int edit_annotations=0x7f100204;
        public static final int enter_password=0x7f100207;
        public static final int entering_reflow_mode=0x7f100209;
        public static final int fill_out_text_field=0x7f100255;
        public static final int format_currently_not_supported=0x7f10025a;
        public static final int highlight=0x7f10026c;
        public static final int ink=0x7f100280;
        public static final int leaving_reflow_mode=0x7f1002e7;
        public static final int more=0x7f100321;
        public static final int no=0x7f100407;
        public static final int no_further_occurrences_found=0x7f100409;
        public static final int no_media_hint=0x7f10040a;
        public static final int no_media_warning=0x7f10040b;
        public static final int no_text_selected=0x7f10040d;
        public static final int not_supported=0x7f10040e;
        public static final int nothing_to_save=0x7f100410;
        public static final int okay=0x7f100429;
        public static final int outline_title=0x7f100452;
        public static final int parent_directory=0x7f100463;
        public static final int picker_title_App_Ver_Dir=0x7f100473;
        public static final int print=0x7f100496;
        public static final int print_failed=0x7f10049c;
        public static final int save=0x7f1004b7;
        public static final int search=0x7f1004c3;
        public static final int search_backwards=0x7f1004c5;
        public static final int search_document=0x7f1004c6;
        public static final int search_forwards=0x7f1004c7;
        public static final int searching_=0x7f1004d3;
        public static final int select=0x7f1004d6;
        public static final int select_text=0x7f1004db;
        public static final int strike_out=0x7f1004f7;
        public static final int text_not_found=0x7f100522;
        public static final int toggle_links=0x7f10053e;
        public static final int toggle_reflow_mode=0x7f10053f;
        public static final int underline=0x7f1005db;
        public static final int version=0x7f100604;
        public static final int yes=0x7f10060a;
        private string() {}

    }

    public static final class style {
        public static final int AppBaseTheme=0x7f110013;
        private style() {}

    }

}
