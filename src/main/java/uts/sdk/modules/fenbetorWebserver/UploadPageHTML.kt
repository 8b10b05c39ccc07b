package uts.sdk.modules.fenbetorWebserver

/**
 * 上传页面：选择文件后通过 WebSocket 逐个发送
 * file_start（JSON）→ 二进制分块 → file_end（JSON），并显示服务器返回的 file_progress / file_complete。
 */
object UploadPageHTML {
    val html: String = """<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>文件上传</title>
<style>
body { font-family: sans-serif; margin: 24px; }
#list div { margin: 6px 0; }
progress { width: 240px; }
</style>
</head>
<body>
<h2>文件上传</h2>
<input type="file" id="files" multiple>
<button id="send">上传</button>
<p id="status">未连接</p>
<div id="list"></div>
<script>
var CHUNK = 64 * 1024;
var ws = null, queue = [], current = null, rows = {};
function status(t) { document.getElementById('status').textContent = t; }
function connect(done) {
  if (ws && ws.readyState === 1) { done(); return; }
  ws = new WebSocket('ws://' + location.host + '/ws');
  ws.binaryType = 'arraybuffer';
  ws.onopen = function () { status('已连接'); done(); };
  ws.onclose = function () { status('连接已断开'); ws = null; current = null; };
  ws.onerror = function () { status('连接失败'); };
  ws.onmessage = function (e) {
    var m = JSON.parse(e.data), row = rows[m.fileId];
    if (!row) return;
    if (m.type === 'file_progress') {
      row.bar.value = m.progress;
    } else if (m.type === 'file_complete') {
      row.bar.value = 100;
      row.text.textContent = m.filename + ' 完成';
      current = null;
      next();
    }
  };
}
function addRow(id, file) {
  var div = document.createElement('div'), text = document.createElement('span'), bar = document.createElement('progress');
  bar.max = 100; bar.value = 0; text.textContent = file.name + ' ';
  div.appendChild(text); div.appendChild(bar);
  document.getElementById('list').appendChild(div);
  rows[id] = { text: text, bar: bar };
}
function next() {
  if (current || queue.length === 0) { if (!current) status('全部完成'); return; }
  current = queue.shift();
  var file = current.file, id = current.id, offset = 0;
  ws.send(JSON.stringify({ type: 'file_start', fileId: id, filename: file.name, filesize: file.size }));
  var reader = new FileReader();
  reader.onload = function () {
    ws.send(reader.result);
    offset += reader.result.byteLength;
    if (offset < file.size) { readChunk(); } else { ws.send(JSON.stringify({ type: 'file_end', fileId: id })); }
  };
  function readChunk() { reader.readAsArrayBuffer(file.slice(offset, offset + CHUNK)); }
  if (file.size === 0) { ws.send(JSON.stringify({ type: 'file_end', fileId: id })); } else { readChunk(); }
  status('正在上传 ' + file.name);
}
document.getElementById('send').onclick = function () {
  var files = document.getElementById('files').files;
  for (var i = 0; i < files.length; i++) {
    var id = Date.now() + '_' + i;
    addRow(id, files[i]);
    queue.push({ id: id, file: files[i] });
  }
  connect(next);
};
</script>
</body>
</html>
"""
}
