// Percentage bars of the loopback Traffic tab (en/ and chs/loopback_traffic.html), driven by
// LoopbackTrafficFragment through ChartWebView. Rows are numbered in the order they are added
// (frame types, then frame sizes, then layer 2 and layer 3 traffic types); the set*Data(value,
// row, name) calls give the percentage of one row. The page sets TEXT = {frameType: ...,
// frameSize: ..., trafficType: ...} (group titles).
var canvas = document.getElementById('chart');
var rows = [];
var GROUPS = [['frameType', '#1E88E5'], ['frameSize', '#43A047'], ['trafficType', '#FB8C00']];

function clear() {
    rows = [];
    draw();
}

function addRow(group, name) {
    rows.push({group: group, name: name, value: 0});
    draw();
}

function setRow(group, value, index, name) {
    if (!rows[index]) {
        rows[index] = {group: group, name: name, value: 0};
    }
    rows[index].value = Number(value) || 0;
    draw();
}

function addFrameType(name) { addRow(0, name); }
function addFrameSize(name) { addRow(1, name); }
function addTrafficL2Type(name) { addRow(2, name); }
function addTrafficL3Type(name) { addRow(2, name); }
function setFrameTypeData(value, index, name) { setRow(0, value, index, name); }
function setFrameSizeData(value, index, name) { setRow(1, value, index, name); }
function setTrafficL2TypeData(value, index, name) { setRow(2, value, index, name); }
function setTrafficL3TypeData(value, index, name) { setRow(2, value, index, name); }

function draw() {
    var ROW = 22, TITLE = 26, w = window.innerWidth, h = 8, last = -1, i, r;
    for (i = 0; i < rows.length; i++) {
        r = rows[i];
        if (!r) continue;
        if (r.group !== last) h += TITLE;
        h += ROW;
        last = r.group;
    }
    canvas.width = w;
    canvas.height = h + 8;
    var ctx = canvas.getContext('2d');
    ctx.fillStyle = '#FFFFFF';
    ctx.fillRect(0, 0, canvas.width, canvas.height);

    var labelW = Math.min(130, w * 0.35), barX = labelW + 8, barW = w - barX - 56, y = 8;
    last = -1;
    for (i = 0; i < rows.length; i++) {
        r = rows[i];
        if (!r) continue;
        if (r.group !== last) {
            ctx.font = 'bold 13px sans-serif';
            ctx.fillStyle = '#333333';
            ctx.textAlign = 'left';
            ctx.fillText(TEXT[GROUPS[r.group][0]], 8, y + 18);
            y += TITLE;
            last = r.group;
        }
        ctx.font = '11px sans-serif';
        ctx.fillStyle = '#555555';
        ctx.textAlign = 'right';
        ctx.fillText(r.name, labelW, y + 15);
        ctx.fillStyle = '#EEEEEE';
        ctx.fillRect(barX, y + 4, barW, ROW - 8);
        ctx.fillStyle = GROUPS[r.group][1];
        ctx.fillRect(barX, y + 4, barW * Math.max(0, Math.min(100, r.value)) / 100, ROW - 8);
        ctx.fillStyle = '#333333';
        ctx.textAlign = 'left';
        ctx.fillText(r.value + '%', barX + barW + 4, y + 15);
        y += ROW;
    }
}

window.onresize = draw;
draw();
