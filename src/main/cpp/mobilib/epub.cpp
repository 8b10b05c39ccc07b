// libmobilib: MOBI/AZW3 → EPUB（按 mobitool 的 epub 布局：OEBPS/partNNNNN.html、flowNNNNN、resourceNNNNN，content.opf）
#include <jni.h>
#include <mobi.h>
#include <zlib.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <string>
#include <vector>

namespace {

struct Entry { std::string name; uint32_t crc; uint32_t size; uint32_t offset; };

// 只用 STORED 方式的最小 ZIP 写入器
struct ZipWriter {
    FILE *f;
    std::vector<Entry> entries;
    bool ok = true;
    static void u16(std::string &b, uint16_t v) { b.push_back(v & 0xff); b.push_back(v >> 8); }
    static void u32(std::string &b, uint32_t v) { u16(b, v & 0xffff); u16(b, v >> 16); }
    void add(const std::string &name, const unsigned char *data, size_t size) {
        Entry e{name, (uint32_t) crc32(0L, data, (uInt) size), (uint32_t) size, (uint32_t) ftell(f)};
        std::string h;
        u32(h, 0x04034b50); u16(h, 20); u16(h, 0); u16(h, 0); u16(h, 0); u16(h, 0x21);
        u32(h, e.crc); u32(h, e.size); u32(h, e.size); u16(h, (uint16_t) name.size()); u16(h, 0);
        h += name;
        ok = ok && fwrite(h.data(), 1, h.size(), f) == h.size() && (size == 0 || fwrite(data, 1, size, f) == size);
        entries.push_back(e);
    }
    void add(const std::string &name, const std::string &text) { add(name, (const unsigned char *) text.data(), text.size()); }
    bool close() {
        uint32_t start = (uint32_t) ftell(f);
        std::string c;
        for (const Entry &e : entries) {
            u32(c, 0x02014b50); u16(c, 20); u16(c, 20); u16(c, 0); u16(c, 0); u16(c, 0); u16(c, 0x21);
            u32(c, e.crc); u32(c, e.size); u32(c, e.size); u16(c, (uint16_t) e.name.size());
            u16(c, 0); u16(c, 0); u16(c, 0); u16(c, 0); u32(c, 0); u32(c, e.offset);
            c += e.name;
        }
        uint32_t dirSize = (uint32_t) c.size();
        u32(c, 0x06054b50); u16(c, 0); u16(c, 0); u16(c, (uint16_t) entries.size()); u16(c, (uint16_t) entries.size());
        u32(c, dirSize); u32(c, start); u16(c, 0);
        ok = ok && fwrite(c.data(), 1, c.size(), f) == c.size();
        return fclose(f) == 0 && ok;
    }
};

std::string xmlEscape(const char *s) {
    std::string out;
    for (; s != NULL && *s; s++) {
        switch (*s) {
            case '&': out += "&amp;"; break;
            case '<': out += "&lt;"; break;
            case '>': out += "&gt;"; break;
            case '"': out += "&quot;"; break;
            default: out += *s;
        }
    }
    return out;
}

std::string takeMeta(char *s, const char *fallback) {
    std::string r = xmlEscape(s != NULL ? s : fallback);
    free(s);
    return r;
}

std::string fileName(const char *prefix, size_t uid, MOBIFiletype type) {
    char name[64];
    snprintf(name, sizeof name, "%s%05zu.%s", prefix, uid, mobi_get_filemeta_by_type(type).extension);
    return name;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL Java_io_fenbetor_mobilib_MobiJni_nativeConvertToEpub(JNIEnv *env, jobject, jlong ptr, jstring path) {
    MOBIData *m = (MOBIData *) (intptr_t) ptr;
    MOBIRawml *rawml = mobi_init_rawml(m);
    if (rawml == NULL) return MOBI_MALLOC_FAILED;
    MOBI_RET ret = mobi_parse_rawml(rawml, m);
    if (ret != MOBI_SUCCESS) {
        mobi_free_rawml(rawml);
        return (jint) ret;
    }
    const char *p = env->GetStringUTFChars(path, NULL);
    FILE *f = fopen(p, "wb");
    env->ReleaseStringUTFChars(path, p);
    if (f == NULL) {
        mobi_free_rawml(rawml);
        return MOBI_FILE_NOT_FOUND;
    }
    ZipWriter zip{f};
    zip.add("mimetype", "application/epub+zip");
    zip.add("META-INF/container.xml",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
    std::string manifest, spine;
    const MOBIPart *opf = NULL;
    std::string ncx;
    MOBIPart *markup = rawml->markup != NULL ? rawml->markup : rawml->flow;
    for (MOBIPart *part = markup; part != NULL; part = part->next) {
        std::string name = fileName("part", part->uid, part->type);
        zip.add("OEBPS/" + name, part->data, part->size);
        std::string id = name.substr(0, name.find('.'));
        manifest += "<item id=\"" + id + "\" href=\"" + name + "\" media-type=\"application/xhtml+xml\"/>";
        spine += "<itemref idref=\"" + id + "\"/>";
    }
    if (rawml->markup != NULL && rawml->flow != NULL) {
        for (MOBIPart *part = rawml->flow->next; part != NULL; part = part->next) {
            std::string name = fileName("flow", part->uid, part->type);
            zip.add("OEBPS/" + name, part->data, part->size);
            manifest += "<item id=\"" + name.substr(0, name.find('.')) + "\" href=\"" + name + "\" media-type=\"" +
                        mobi_get_filemeta_by_type(part->type).mime_type + "\"/>";
        }
    }
    for (MOBIPart *part = rawml->resources; part != NULL; part = part->next) {
        if (part->type == T_OPF) { opf = part; continue; }
        std::string name = fileName("resource", part->uid, part->type);
        if (part->type == T_NCX) ncx = name.substr(0, name.find('.'));
        zip.add("OEBPS/" + name, part->data, part->size);
        manifest += "<item id=\"" + name.substr(0, name.find('.')) + "\" href=\"" + name + "\" media-type=\"" +
                    mobi_get_filemeta_by_type(part->type).mime_type + "\"/>";
    }
    if (opf != NULL) {
        zip.add("OEBPS/content.opf", opf->data, opf->size);
    } else {
        zip.add("OEBPS/content.opf",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + takeMeta(mobi_meta_get_title(m), "Untitled") +
                "</dc:title><dc:creator>" + takeMeta(mobi_meta_get_author(m), "") +
                "</dc:creator><dc:identifier id=\"uid\">mobi</dc:identifier><dc:language>en</dc:language></metadata><manifest>" +
                manifest + "</manifest><spine" + (ncx.empty() ? "" : " toc=\"" + ncx + "\"") + ">" + spine + "</spine></package>");
    }
    bool ok = zip.close();
    mobi_free_rawml(rawml);
    return ok ? MOBI_SUCCESS : MOBI_WRITE_FAILED;
}
