// Game screen of index.cpphtml. It only shows the game and forwards the players' entries to the
// "AppGame" bridge (GameJSInterface); which page to show and what an entry does is decided in Java.
// Formats: bidding "N_1C-PASS-1NT-X-PASS-PASS-PASS" (dealer, then the calls), contract
// "<declarer><level><strain C/D/H/S/N>[X|XX]" such as "S4HX" or "P00" when passed out, cards
// "<value><suit>" such as "TH".
'use strict';

var SEATS = ['N', 'E', 'S', 'W'];
var SEAT_NAMES = { N: 'North', E: 'East', S: 'South', W: 'West' };
var STRAINS = ['C', 'D', 'H', 'S', 'NT'];
var SUITS = ['S', 'H', 'D', 'C'];
var RANKS = ['A', 'K', 'Q', 'J', 'T', '9', '8', '7', '6', '5', '4', '3', '2'];
var POLL_MS = 1000;

var currentPage = '';
var info = {};          // the last AppGame.JSONGameInfo()
var calls = [];         // the auction being entered
var leadSuit = '';
var leadRank = '';
var biddingBlocked = false; // master/slave: this tablet's call is sent, the other tablet bids

function el(id) {
    return document.getElementById(id);
}

function show(node, visible) {
    node.style.display = visible ? '' : 'none';
}

function app() {
    return typeof AppGame === 'undefined' ? null : AppGame;
}

function board() {
    return info.CB || {};
}

function state() {
    return board().State || {};
}

// Runs one bridge call, then redraws from the new state.
function act(fn) {
    var a = app();
    if (!a) {
        return;
    }
    try {
        fn(a);
    } catch (e) {
        console.log('AppGame: ' + e);
    }
    refresh();
}

function refresh() {
    var a = app();
    if (!a) {
        el('status').textContent = 'No connection to the game';
        return;
    }
    var page = a.GetGamePage(currentPage);
    try {
        info = JSON.parse(a.JSONGameInfo());
    } catch (e) {
        info = {};
    }
    if (page) {
        showPage(page);
    }
    render();
}

function showPage(page) {
    if (!el(page)) {
        return;
    }
    var pages = document.querySelectorAll('.page');
    for (var i = 0; i < pages.length; i++) {
        show(pages[i], pages[i].id === page);
    }
    currentPage = page;
    enterPage(page);
}

// Fresh entries for a page just opened; an edit starts from what was entered before.
function enterPage(page) {
    var st = state();
    if (page === 'page-bidding') {
        calls = parseCalls(st.Bid || st.PartialBidStr || '');
        biddingBlocked = false;
    } else if (page === 'page-contract') {
        var c = parseContract(st.Contract);
        el('sel-level').value = c ? String(c.level) : '1';
        if (c && c.level > 0) {
            el('sel-strain').value = c.strain;
            el('sel-double').value = c.dbl;
            el('sel-declarer').value = c.declarer;
        }
    } else if (page === 'page-openinglead') {
        var lead = st.Lead || '';
        leadRank = lead.length === 2 ? lead.charAt(0) : '';
        leadSuit = lead.length === 2 ? lead.charAt(1) : '';
    } else if (page === 'page-numberoftricks-alt') {
        buildResultGrid();
    }
}

// ---- formatting ----------------------------------------------------------------------------

function suitSign(s) {
    switch (s) {
        case 'S': return '&#9824;';
        case 'H': return '<span class="red">&#9829;</span>';
        case 'D': return '<span class="red">&#9830;</span>';
        case 'C': return '&#9827;';
        default: return 'NT';
    }
}

function callHtml(c) {
    if (isBid(c)) {
        return c.charAt(0) + suitSign(c.substring(1, 2));
    }
    return c === 'PASS' ? 'Pass' : c;
}

function cardHtml(card) {
    if (!card || card.length !== 2) {
        return '-';
    }
    return suitSign(card.charAt(1)) + (card.charAt(0) === 'T' ? '10' : card.charAt(0));
}

// null when empty, level 0 when passed out
function parseContract(c) {
    if (!c || c.length < 2) {
        return null;
    }
    var level = parseInt(c.charAt(1), 10) || 0;
    return { declarer: c.charAt(0), level: level, strain: c.charAt(2), dbl: c.substring(3) };
}

function contractHtml(c) {
    var p = parseContract(c);
    if (!p) {
        return '-';
    }
    if (p.level === 0) {
        return 'Passed out';
    }
    return p.level + suitSign(p.strain) + p.dbl + ' by ' + (SEAT_NAMES[p.declarer] || p.declarer);
}

function leaderOf(c) {
    var p = parseContract(c);
    var i = p ? SEATS.indexOf(p.declarer) : -1;
    return i < 0 ? '' : SEATS[(i + 1) % 4];
}

function resultText(c, tricks) {
    var p = parseContract(c);
    var t = parseInt(tricks, 10);
    if (!p || p.level === 0 || isNaN(t) || t < 0) {
        return '';
    }
    var d = t - 6 - p.level;
    return d === 0 ? '=' : (d > 0 ? '+' + d : String(d));
}

function vulText(v) {
    switch ((v || '').toUpperCase()) {
        case 'NS': return 'N-S';
        case 'EW': return 'E-W';
        case 'ALL': case 'BOTH': return 'All';
        default: return 'None';
    }
}

function pairText(team) {
    if (!team || !team.Title) {
        return '';
    }
    var names = [];
    if (team.PlayerNE && team.PlayerNE.Name) {
        names.push(team.PlayerNE.Name);
    }
    if (team.PlayerSW && team.PlayerSW.Name) {
        names.push(team.PlayerSW.Name);
    }
    return team.Title + (names.length ? ' (' + names.join(' / ') + ')' : '');
}

// ---- bidding -------------------------------------------------------------------------------

function dealerIndex() {
    var i = SEATS.indexOf(board().Dealer);
    return i < 0 ? 0 : i;
}

function seatOfCall(i) {
    return SEATS[(dealerIndex() + i) % 4];
}

function isBid(c) {
    return /^[1-7](C|D|H|S|NT)$/.test(c);
}

function bidRank(c) {
    return (parseInt(c.charAt(0), 10) - 1) * 5 + STRAINS.indexOf(c.substring(1));
}

function parseCalls(s) {
    if (s.charAt(1) === '_') {
        s = s.substring(2);
    }
    return s ? s.replace(/!/g, '').split('-') : [];
}

function biddingString() {
    return SEATS[dealerIndex()] + '_' + calls.join('-');
}

function lastBidIndex() {
    for (var i = calls.length - 1; i >= 0; i--) {
        if (isBid(calls[i])) {
            return i;
        }
    }
    return -1;
}

// Four passes, or three passes after a bid
function auctionDone() {
    var n = calls.length;
    if (n < 4 || calls[n - 1] !== 'PASS' || calls[n - 2] !== 'PASS' || calls[n - 3] !== 'PASS') {
        return false;
    }
    return lastBidIndex() >= 0 || calls[n - 4] === 'PASS';
}

function canCall(c) {
    if (biddingBlocked || auctionDone()) {
        return false;
    }
    if (c === 'PASS') {
        return true;
    }
    var last = lastBidIndex();
    if (isBid(c)) {
        return last < 0 || bidRank(c) > bidRank(calls[last]);
    }
    // X and XX answer the last call other than a pass, when the opponents made it
    var j = calls.length - 1;
    while (j >= 0 && calls[j] === 'PASS') {
        j--;
    }
    if (j < 0 || (calls.length - j) % 2 === 0) {
        return false;
    }
    return c === 'X' ? isBid(calls[j]) : (c === 'XX' && calls[j] === 'X');
}

// The declarer is the first of the winning side to name the final strain.
function contractOfAuction() {
    var last = lastBidIndex();
    if (last < 0) {
        return 'P00';
    }
    var strain = calls[last].substring(1);
    var first = last;
    for (var i = last % 2; i < last; i += 2) {
        if (isBid(calls[i]) && calls[i].substring(1) === strain) {
            first = i;
            break;
        }
    }
    var dbl = '';
    for (var k = last + 1; k < calls.length; k++) {
        if (calls[k] === 'X' || calls[k] === 'XX') {
            dbl = calls[k];
        }
    }
    return seatOfCall(first) + calls[last].charAt(0) + strain.charAt(0) + dbl;
}

// Master/slave games share the auction so far; the redraw then reads it back.
function biddingChanged() {
    if (info.isMasterSlave) {
        act(function (a) { a.BiddingChanged(biddingString()); });
    } else {
        render();
    }
}

function addCall(c) {
    if (canCall(c)) {
        calls.push(c);
        // A master/slave page holds its bidding until GameActivity unblocks it
        biddingBlocked = !!info.isMasterSlave && !auctionDone();
        biddingChanged();
    }
}

function undoCall() {
    if (calls.length) {
        calls.pop();
        biddingChanged();
    }
}

function sendBidding() {
    if (auctionDone()) {
        act(function (a) { a.NewBidding(biddingString(), contractOfAuction()); });
    }
}

function sendContract() {
    var level = el('sel-level').value;
    var contract = level === '0' ? 'P00'
        : el('sel-declarer').value + level + el('sel-strain').value + el('sel-double').value;
    act(function (a) { a.NewBidding('', contract); });
}

function renderAuction() {
    var cells = [];
    for (var i = 0; i < dealerIndex(); i++) {
        cells.push('');
    }
    for (var j = 0; j < calls.length; j++) {
        cells.push(callHtml(calls[j]));
    }
    if (!auctionDone()) {
        cells.push('?');
    }
    var html = '<tr><th>North</th><th>East</th><th>South</th><th>West</th></tr>';
    for (var r = 0; r < cells.length; r += 4) {
        html += '<tr>';
        for (var k = r; k < r + 4; k++) {
            html += '<td>' + (k < cells.length ? cells[k] : '') + '</td>';
        }
        html += '</tr>';
    }
    el('auction').innerHTML = html;
}

function renderBidding() {
    var st = state();
    // In master/slave games the other tablet's calls arrive as the partial bidding
    if (info.isMasterSlave && st.PartialBidStr && st.PartialBidStr !== biddingString()) {
        calls = parseCalls(st.PartialBidStr);
    }
    if (auctionDone()) {
        biddingBlocked = false;
    }
    renderAuction();
    var buttons = el('page-bidding').querySelectorAll('button[data-call]');
    for (var i = 0; i < buttons.length; i++) {
        buttons[i].disabled = !canCall(buttons[i].getAttribute('data-call'));
    }
    el('call-PASS').disabled = !canCall('PASS');
    el('call-X').disabled = !canCall('X');
    el('call-XX').disabled = !canCall('XX');
    el('btn-undo').disabled = biddingBlocked || calls.length === 0;
    show(el('btn-alert'), info.alertOption > 0 && lastBidIndex() >= 0);
    el('btn-bidding-done').disabled = !auctionDone();
}

// ---- lead and tricks -----------------------------------------------------------------------

function sendLead() {
    if (leadSuit && leadRank) {
        act(function (a) { a.NewOpeningLead(leadRank + leadSuit); });
    }
}

function pickLead(kind, value) {
    if (kind === 'suit') {
        leadSuit = value;
    } else {
        leadRank = value;
    }
    renderLead();
}

function renderLead() {
    var leader = leaderOf(state().Contract);
    el('lead-info').innerHTML = 'Contract ' + contractHtml(state().Contract)
        + (leader ? ', lead by ' + SEAT_NAMES[leader] : '') + ': ' + cardHtml(leadRank + leadSuit);
    var buttons = el('page-openinglead').querySelectorAll('button[data-value]');
    for (var i = 0; i < buttons.length; i++) {
        var b = buttons[i];
        var chosen = b.getAttribute('data-kind') === 'suit' ? leadSuit : leadRank;
        b.className = b.getAttribute('data-value') === chosen ? 'sel' : '';
    }
    el('btn-lead-done').disabled = !(leadSuit && leadRank);
}

function sendTricks(n) {
    act(function (a) { a.NewNumberOfTricks(String(n)); });
}

// Results relative to the contract: -(6 + level) .. = .. +(7 - level)
function buildResultGrid() {
    var p = parseContract(state().Contract);
    var level = p && p.level > 0 ? p.level : 0;
    var html = '';
    for (var t = 0; t <= 13; t++) {
        var d = t - 6 - level;
        var label = level === 0 ? String(t) : (d === 0 ? '=' : (d > 0 ? '+' + d : String(d)));
        html += '<button data-tricks="' + t + '" onclick="sendTricks(' + t + ')">' + label + '</button>';
    }
    el('result-grid').innerHTML = html;
}

function renderTricks() {
    var page = el(currentPage);
    var infos = page.querySelectorAll('.tricks-info');
    for (var i = 0; i < infos.length; i++) {
        infos[i].innerHTML = 'Contract ' + contractHtml(state().Contract)
            + (state().Lead ? ', lead ' + cardHtml(state().Lead) : '');
    }
    var buttons = page.querySelectorAll('button[data-tricks]');
    for (var j = 0; j < buttons.length; j++) {
        buttons[j].className = buttons[j].getAttribute('data-tricks') === String(state().Tricks) ? 'sel' : '';
    }
}

// ---- approve and final ---------------------------------------------------------------------

function summaryHtml(b) {
    var st = b.State || {};
    var p = parseContract(st.Contract);
    var passed = p && p.level === 0;
    var rows = [['Board', b.BoardNum || '-'], ['Contract', contractHtml(st.Contract)]];
    if (!passed) {
        if (st.Lead) {
            rows.push(['Lead', cardHtml(st.Lead)]);
        }
        rows.push(['Tricks', (st.Tricks === '' || st.Tricks === undefined ? '-' : st.Tricks)
            + ' ' + resultText(st.Contract, st.Tricks)]);
    }
    if (p && b.Score !== undefined && b.Score !== '') {
        rows.push(['Score N-S', b.Score]);
    }
    var html = '';
    for (var i = 0; i < rows.length; i++) {
        html += '<tr><th>' + rows[i][0] + '</th><td>' + rows[i][1] + '</td></tr>';
    }
    return html;
}

function renderApprove() {
    var st = state();
    var p = parseContract(st.Contract);
    var passed = p && p.level === 0;
    el('summary-approve').innerHTML = summaryHtml(board());
    show(el('btn-edit-lead'), !passed && !!info.enterLeadCard);
    show(el('btn-edit-tricks'), !passed);
}

function renderFinal() {
    // After the last board the controller keeps it current; otherwise it is the previous one
    var last = app() ? app().IsLastBoard() : false;
    el('summary-final').innerHTML = summaryHtml(last ? board() : (info.PB || {}));
    el('btn-next').textContent = last ? 'Session results' : 'Next board';
}

// ---- drawing -------------------------------------------------------------------------------

function renderHeader() {
    var b = board();
    var title = [];
    if (info.Name) {
        title.push(info.Name);
    }
    if (info.Table) {
        title.push('Table ' + info.Table);
    }
    if (b.Round) {
        title.push('Round ' + b.Round);
    }
    el('title').textContent = title.join('  |  ');
    el('board-line').textContent = b.BoardNum
        ? 'Board ' + b.BoardNum + '   Dealer ' + (SEAT_NAMES[b.Dealer] || '-') + '   Vulnerable ' + vulText(b.Vuln)
        : '';
    var ns = pairText(b.TeamNS);
    var ew = pairText(b.TeamEW);
    el('teams').textContent = (ns ? 'N-S: ' + ns : '') + (ns && ew ? '   ' : '') + (ew ? 'E-W: ' + ew : '');
}

function render() {
    renderHeader();
    el('status').innerHTML = info.StatusText || '';
    el('btn-start').disabled = !info.GameReady;
    show(el('btn-eject-option'), !!info.IsNeedCardEjectOption);
    show(el('btn-eject'), !!info.IsManualEject);
    show(el('btn-skip'), !!info.EnableSkipBoard);
    var toggles = document.querySelectorAll('.entry-toggle');
    for (var i = 0; i < toggles.length; i++) {
        show(toggles[i], !!info.EnableContractEntryType);
    }
    show(el('btn-results'), !!info.ShouldShowBoardResults);
    show(el('btn-past-results'), !!info.ShouldShowBoardResults);
    show(el('btn-players'), !!info.RegisterPlayers);
    show(el('btn-swap-ns'), !!info.PairSwapNS);
    show(el('btn-swap-ew'), !!info.PairSwapEW);

    switch (currentPage) {
        case 'page-bidding':
            renderBidding();
            break;
        case 'page-openinglead':
            renderLead();
            break;
        case 'page-numberoftricks':
        case 'page-numberoftricks-alt':
            renderTricks();
            break;
        case 'page-approve-board':
            renderApprove();
            break;
        case 'page-final-contract':
            renderFinal();
            break;
    }
}

// Buttons that never change: bids, lead cards, tricks
function buildButtons() {
    var html = '';
    for (var level = 1; level <= 7; level++) {
        html += '<div>';
        for (var s = 0; s < STRAINS.length; s++) {
            var c = level + STRAINS[s];
            html += '<button data-call="' + c + '" onclick="addCall(\'' + c + '\')">' + callHtml(c) + '</button>';
        }
        html += '</div>';
    }
    el('bid-grid').innerHTML = html;

    html = '';
    for (var i = 0; i < SUITS.length; i++) {
        html += '<button data-kind="suit" data-value="' + SUITS[i] + '" onclick="pickLead(\'suit\', \''
            + SUITS[i] + '\')">' + suitSign(SUITS[i]) + '</button>';
    }
    el('lead-suits').innerHTML = html;

    html = '';
    for (var r = 0; r < RANKS.length; r++) {
        html += '<button data-kind="rank" data-value="' + RANKS[r] + '" onclick="pickLead(\'rank\', \''
            + RANKS[r] + '\')">' + (RANKS[r] === 'T' ? '10' : RANKS[r]) + '</button>';
    }
    el('lead-ranks').innerHTML = html;

    html = '';
    for (var t = 0; t <= 13; t++) {
        html += '<button data-tricks="' + t + '" onclick="sendTricks(' + t + ')">' + t + '</button>';
    }
    el('tricks-grid').innerHTML = html;
}

// ---- called by GameActivity ----------------------------------------------------------------

// {} to redraw after a change made in Java; {'UnblockBidding': true} when it is this tablet's
// turn to bid in a master/slave game.
function PlayAction(obj) {
    if (obj && obj.UnblockBidding) {
        biddingBlocked = false;
    }
    refresh();
}

function OnAndroidBackKey() {
    act(function (a) { a.PlayPrevPage(); });
}

function SkipBoardConfirmed() {
    refresh();
}

function HideCardEjectOption(obj) {
    show(el('btn-eject-option'), false);
}

// obj.Name is a selector; the board timer is placed at the top of that element.
function GetBoardTimerPosition(obj) {
    var node = document.querySelector((obj && obj.Name) || '.content');
    var a = app();
    if (node && a) {
        a.SetBoardTimerPosition(Math.round(node.getBoundingClientRect().top));
    }
}

window.onload = function () {
    buildButtons();
    refresh();
    // Dealing and server replies change the game without telling the page
    setInterval(refresh, POLL_MS);
};
